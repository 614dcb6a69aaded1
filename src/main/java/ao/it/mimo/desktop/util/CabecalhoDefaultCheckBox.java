/*
 * Header check box for a table: each change of its state marks or clears every row, keeps the
 * caller's selected-rows set in step, enables the delete button only while that set has entries,
 * and redraws the table.
 */
package ao.it.mimo.desktop.util;

import ao.it.mimo.desktop.bean.CelulaCheckBox;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;

public class CabecalhoDefaultCheckBox<T extends CelulaCheckBox> extends CheckBox {
	
	ObservableList<T> itens;
	Set<T> dadosSelecionados;
	Button botaoExcluir;


	public CabecalhoDefaultCheckBox(TableView<T> tabela, Set<T> linhasSelecionadas, Button botao) {
		// Holds the list object the table has now; a later setItems on the table is not seen here.
		this.itens = tabela.getItems();
		this.dadosSelecionados = linhasSelecionadas;
		this.botaoExcluir = botao;
		selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                
				for (T item : itens) {
                    try{
                    	item.setSelecionado(newValue);
                    	
                    	if (item.isSelecionado()) {
							dadosSelecionados.add(item);
						}else {
							dadosSelecionados.remove(item);
						}
						
						System.out.println("Total linhas selecionadas: " + dadosSelecionados.size());
                    }catch (Exception e) {
					}

                }
				if (botaoExcluir != null) {
					// Example: unchecking the header over three selected rows empties the set and
					// disables the button; a null button is skipped.
					botaoExcluir.setDisable(dadosSelecionados.isEmpty());
				}
			
				tabela.refresh();

			}
		});

	}
	
    /**
     * Sets only the row flags, leaving the set and the button unchanged.
     */
    public void selectAllBoxes(ActionEvent e) {
    	for (T item : itens) {
			item.setSelecionado(((CheckBox)e.getSource()).isSelected());
		}

    }


}
