/*
 * Header check box that copies its own selected state onto every item of a list, so one click
 * selects or clears all rows.
 */
package ao.it.mimo.desktop.util;

import ao.it.mimo.desktop.bean.CelulaCheckBox2;

import com.jfoenix.controls.JFXCheckBox;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;

public class CabecalhoCheckBox<T extends CelulaCheckBox2> extends JFXCheckBox {
	
	ObservableList<T> itens;

	public CabecalhoCheckBox(ObservableList<T> itens) {
		this.itens = itens;
		selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                
				// An exception from one item is ignored so the remaining items are still updated.
				for (T item : itens) {
                    try{
                    	item.setValue(newValue);
                    }catch (Exception e) {
					}
					

                }

			}
		});
	}
	
    /**
     * Does the same from an action event, whose source must be a JFXCheckBox.
     */
    public void selectAllBoxes(ActionEvent e) {
    	for (T item : itens) {
			item.setValue(((JFXCheckBox)e.getSource()).isSelected());
		}

    }

}
