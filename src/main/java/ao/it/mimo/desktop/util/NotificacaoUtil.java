/*
 * Shows short messages in one borderless, transparent, draggable window that is built once from
 * notificacao.fxml and reused for every message. Each show call sets the text and the background
 * on the shared root, shows the window and places it over the main window. It uses the coordinates
 * that the drag handler records in LayoutController and IndexController, then starts a five-second
 * fade that closes the window. Calls must run on the JavaFX application thread, since they create
 * and show stages.
 */
package ao.it.mimo.desktop.util;

import ao.it.mimo.desktop.controller.IndexController;
import ao.it.mimo.desktop.controller.LayoutController;
import ao.it.mimo.desktop.controller.NotificacaoController;

import java.io.IOException;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class NotificacaoUtil {
	
	private Stage stage;
	
	Parent root;
	NotificacaoController notificacaoController;
	
	FadeTransition fadeOutTransition;
	
	private double parentWidth;
	private double parentHeigth;
	
	public NotificacaoUtil(double parentWidth, double parentHeigth) {
		this.parentWidth = parentWidth;
		this.parentHeigth = parentHeigth;
		inicializar();
	}
	
	/**
	 * Runs once from the constructor, and nothing shows the stage here, so initStyle still comes
	 * before the first show as JavaFX requires. If loading fails the exception is only printed and
	 * stage, root and controller stay null, so later show calls end in their own catch blocks.
	 */
	public void inicializar() {
		try {
			
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ao/it/mimo/desktop/fxml/notificacao.fxml"));
			root = fxmlLoader.load();
			stage = new Stage();
			
			Scene scene = new Scene(root, Color.TRANSPARENT);
			stage.setScene(scene);
			
			notificacaoController = fxmlLoader.getController();
			notificacaoController.setStage(stage);//setando stage como parametro
			new TelaArrastavel().addDraggableNode(root);
			stage.initStyle(StageStyle.TRANSPARENT);
			
		} catch (IOException ex) {
            ex.printStackTrace();
        }
	}
	
	
	public void mostarMensagemDeErro(String mensagem) {
		try {
			
		    notificacaoController.setMensagem(mensagem);
			root.setStyle("-fx-background-color: #e75c3a;");
			stage.show();//mostar a janela
			// This resets the stage's opacity; the fade works on the root node instead, and
			// restarts it at 1 when it plays.
			stage.setOpacity(1d);
			// Positioned after show because the stage width used for centring is known only once
			// the window has been sized.
			posicionarJanelaDeNotificacao();
			stage.toFront();
			animar();
			
		} catch (Exception e) {
			System.out.println("Erro: " + e.getMessage());
		}
	}
	
public void mostarMensagemDeSucesso(String mensagem) {
		try {
			
			notificacaoController.setMensagem(mensagem);
			root.setStyle("-fx-background-color: #2d7bb7;");
			stage.setOpacity(1d);
			stage.show();//mostar a janela
			posicionarJanelaDeNotificacao();
			stage.toFront();
			animar();
		
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fades the root from fully opaque to invisible over 5 seconds, then closes the stage. Each
	 * call stops the transition still running, so its end cannot close the newer notification.
	 */
	private void animar() {
		if (fadeOutTransition != null) fadeOutTransition.stop();

		fadeOutTransition = new FadeTransition(Duration.seconds(5));
		fadeOutTransition.setNode(root);
		fadeOutTransition.setFromValue(1.0);
		fadeOutTransition.setToValue(0.0);

		fadeOutTransition.setOnFinished(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				stage.close();
			}
		});
		
		fadeOutTransition.play();
		
	}
	
	private void posicionarJanelaDeNotificacao() {
		
		
		// Metodo usado para posicionar a janela de notificacao.
		if (LayoutController.VISIVEL) {
			
			// Offsets depend on which main window is showing and whether it has been dragged; for
			// example with X = 100 and a 400-wide scene in a 400-wide stage, the moved case puts
			// the left edge at 100 + 220 + 0 = 320 and the top at Y + 175.
			if (LayoutController.MOVED) {
				stage.setX((LayoutController.X + 220) + (root.getScene().getWidth() 
						- stage.getWidth()) / 2);
				stage.setY(LayoutController.Y + 175);
			} else {
				stage.setX((LayoutController.X + 10) + (root.getScene().getWidth() 
						- stage.getWidth()) / 2);
				stage.setY(LayoutController.Y + 110);
			}
		} else {
			// When the layout window is not visible, the position follows IndexController's
			// coordinates, which the same drag handler updates.
			stage.setX((IndexController.X + 2)+ (root.getScene().getWidth() 
					- stage.getWidth()) / 2);
			stage.setY(IndexController.Y + 200);
			
		}
	}
	
	
}
