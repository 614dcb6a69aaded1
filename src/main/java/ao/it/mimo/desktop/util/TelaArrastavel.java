package ao.it.mimo.desktop.util;

import ao.it.mimo.desktop.controller.IndexController;
import ao.it.mimo.desktop.controller.LayoutController;

import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Makes a node drag its window. It stores the window position in the static fields of
 * IndexController and LayoutController.
 */
public class TelaArrastavel {
	
	private double posicaoX;
	private double posicaoY;
	
	private boolean moved = false;
	/**
	 * Shared by all popups. Each call resets the flags, so each axis of the popup is positioned
	 * once, at its first resize.
	 */
	static double midX = 433;
	static double midY = 250;
	static boolean xResized = false;
	static boolean yResized = false;
	
	// torna o no arrastavel, movendo a janela que o contem
	public void addDraggableNode(final Node node) {
        node.setOnMousePressed(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                // The middle button is ignored for both press and drag.
                if (me.getButton() != MouseButton.MIDDLE) {
                    // Keeps the press offset inside the scene, so the window does not jump to the
                    // cursor.
                    posicaoX = me.getSceneX();
                    posicaoY = me.getSceneY();
                }
            }
        });
        node.setOnMouseDragged(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent me) {
                if (me.getButton() != MouseButton.MIDDLE) {
                    node.getScene().getWindow().setX(me.getScreenX() - posicaoX);
                    node.getScene().getWindow().setY(me.getScreenY() - posicaoY);
                    
                    LayoutController.X = me.getScreenX() - posicaoX;
                    LayoutController.Y = me.getScreenY() - posicaoY;
                    // Any drag sets MOVED, which switches the offsets that NotificacaoUtil uses.
                    LayoutController.MOVED = true;
                    
                    IndexController.X = me.getScreenX() - posicaoX;
                    IndexController.Y = me.getScreenY() - posicaoY;
                   
                }
            }
        });
    }
	
	/*** Metodo que centralizar uma janela popup na tela da aplicacao de acordo com o tamanho da mesma.
	 * 
	 * @param stage
	 */
	
	public static void centralizarJanelaPopupNaTela(Stage stage) {
		xResized = false;
		yResized = false;
		stage.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			// Widths of 0 or 1 are skipped. Width 300 gives x = 433 - 150 = 283. Odd widths round
			// down when halved.
			if (!xResized && newValue.intValue() > 1) {
				stage.setX(midX - newValue.intValue() / 2);
				xResized = true;
			}
		});
		stage.heightProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			if (!yResized && newValue.intValue() > 1) {
				stage.setY(midY - newValue.intValue() / 2);
				yResized = true;
			}
		});
	}
}
