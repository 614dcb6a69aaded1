/*
 * Table header check box for groups that works like the generic one but forces any group whose
 * type is senderid, in any letter case, to unselected. After a header change such rows are cleared
 * and out of the selected set, and that set then decides whether the delete button is enabled.
 */
package ao.it.mimo.desktop.util;

import ao.it.mimo.desktop.bean.GrupoBean;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;

public class CabecalhoDefaultCheckBoxGrupo extends CheckBox {
	
	ObservableList<GrupoBean> itens;
	Set<GrupoBean> dadosSelecionados;
	Button botaoExcluir;


	public CabecalhoDefaultCheckBoxGrupo(TableView<GrupoBean> tabela, Set<GrupoBean> linhasSelecionadas, Button botao) {
		this.itens = tabela.getItems();
		this.dadosSelecionados = linhasSelecionadas;
		this.botaoExcluir = botao;
		selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                
				for (GrupoBean item : itens) {
                    try{
                    	// Example: with group A of type SenderID and group B of another type,
                    	// checking the header clears A and removes it, selects B and adds it,
                    	// leaving one entry and the button enabled.
                    	if (item.getGrupo().getType().equalsIgnoreCase("senderid")) {
							item.setSelecionado(false);
						}else {
							item.setSelecionado(newValue);
						}
                    	
                    	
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
					botaoExcluir.setDisable(dadosSelecionados.isEmpty());
				}
			
				tabela.refresh();

			}
		});

	}
	
	// Marca todos os grupos, exceto os do tipo senderid
    public void selectAllBoxes(ActionEvent e) {
    	// The source must be a CheckBox; the selected set and the button are not touched here.
    	for (GrupoBean item : itens) {
    		
    		if (item.getGrupo().getType().equalsIgnoreCase("senderid")) {
				item.setSelecionado(false);
			}else {
				item.setSelecionado(((CheckBox)e.getSource()).isSelected());
			}
		}

    }


}
