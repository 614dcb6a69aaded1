/*
 * Starts the JavaFX desktop client: it loads the index view with Portuguese texts into a
 * borderless, transparent, draggable window. It then hands the stage, its loader and a
 * notification helper to IndexController. The flag image and the head icon are loaded once, as
 * static fields, when the class loads. The primary screen's usable size is cached in static fields
 * for other code to read.
 */
package ao.it.mimo.desktop.run;

import ao.it.mimo.desktop.controller.IndexController;
import ao.it.mimo.desktop.util.NotificacaoUtil;
import ao.it.mimo.desktop.util.TelaArrastavel;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MimoDesktop extends Application {

	public static Image imagemDaLingua = new Image(MimoDesktop.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_bandeira_portugal.png")); 
	public static Image cabecaDoMimo = new Image(MimoDesktop.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo-cabeca.png")); 
	public static double SCREEN_WIDTH;
	public static double SCREEN_HEIGTH;
	
	static  {
		//Verificando a resolucao da tela.
		Rectangle2D screenSize = Screen.getPrimary().getVisualBounds();
		// Visual bounds leave out areas such as taskbars, so these are the usable width and
		// height.
		SCREEN_WIDTH = screenSize.getWidth();
		SCREEN_HEIGTH = screenSize.getHeight();
		
	}
	
	@Override
	public void start(Stage stage) throws Exception {
		
		// The FXML path is absolute on the classpath and the bundle is always resolved for the
		// Portuguese locale.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ao/it/mimo/desktop/fxml/index.fxml"), 
				ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.index", new Locale("pt")) );

		Parent root = fxmlLoader.load();// pai da cena
		Scene scene = new Scene(root, Color.TRANSPARENT);

		stage.setScene(scene);
		// initStyle must run before the stage is first shown, otherwise JavaFX rejects the call.
		stage.initStyle(StageStyle.TRANSPARENT);

		//tornando a tela arrastavel
		new TelaArrastavel().addDraggableNode(root);
		
		((IndexController) fxmlLoader.getController()).setFxmlLoader(fxmlLoader);
		((IndexController) fxmlLoader.getController()).setStage(stage);//setando o containdor pai
		
		stage.getIcons().add(cabecaDoMimo); //adicionando o icone do mimo app
		stage.show();
		
		((IndexController) fxmlLoader.getController()).setNotificacaoUtil(new NotificacaoUtil(stage.getWidth(), stage.getHeight()));
		

	}
	
	public Image getImagemDaLingua() {
		return imagemDaLingua;
	}

	/**
	 * Writes the static field, so every reader of imagemDaLingua sees the new image.
	 */
	public void setImagemDaLingua(Image imagemDaLingua) {
		MimoDesktop.imagemDaLingua = imagemDaLingua;
	}


	private static void instalarFonte() {

	}
	
	
	public static void main(String[] args) {
		
		//instalando as fontes
		instalarFonte();
		
		// Blocks until the application exits; JavaFX creates an instance and calls start on its
		// application thread.
		launch(args);


	}



	
}
