/*
 * FXML controller whose initialize hook is empty, so the view it backs gets no setup from code.
 */
package ao.it.mimo.desktop.fxml.teste;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class Paineltabulado2Controller implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	
    }

}
