package ao.it.mimo.desktop.components;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Two list views with move buttons between them. Items move by reference from one item list to the
 * other.
 */
public class DualList<T> extends HBox {

	/* view attributes */
	private ListView<T> inputList;
	private ListView<T> outputList;

	private Button buttonInputAll;
	private Button buttonInputAllSelected;
	private Button buttonOutputAll;
	private Button buttonOutputAllSelected;

	public DualList() {
		init(new ListView<T>(), new ListView<T>());
	}

	/**
	 * Constructor.
	 * 
	 * @param inputList contains the input data.
	 * @param outputList contains the output data.
	 */
	public DualList(ListView<T> inputList, ListView<T> outputList) {
		init(inputList, outputList);
	}

	/**
	 * Remove from the input list the items already present in the output list.
	 */
	private void removeRepeatedData() {
		// Either list being null makes construction fail here.
		if (this.inputList != null && this.outputList != null) {
			if (!this.outputList.getItems().isEmpty()) {
				// Removal uses equals and drops only the first matching input item for each output
				// item.
				this.outputList.getItems().forEach(item -> inputList.getItems().remove(item));
			}
		} else {
			throw new NullPointerException("list cannot be null");
		}
	}

	/**
	 * Init components.
	 * 
	 * @param inputList contains the input data.
	 * @param outputList contains the output data.
	 */
	private void init(ListView<T> inputList, ListView<T> outputList) {
		this.inputList = inputList;
		this.outputList = outputList;
		// Overlap is trimmed once, at construction only. Items added later are not checked.
		removeRepeatedData();
		buttonInputAll = new Button(">>");
		buttonInputAll.setOnAction(event -> {
			loadItensToRightList(false);
		});
		buttonInputAllSelected = new Button(">");
		buttonInputAllSelected.setOnAction(event -> {
			loadItensToRightList(true);
		});
		buttonOutputAllSelected = new Button("<");
		buttonOutputAllSelected.setOnAction(event -> {
			loadItensToLeftList(true);
		});
		buttonOutputAll = new Button("<<");
		buttonOutputAll.setOnAction(event -> {
			loadItensToLeftList(false);
		});
		// The button states follow the items of both lists, whoever changes them.
		inputList.getItems().addListener((ListChangeListener<T>) change -> disableOrEnableButtons());
		outputList.getItems().addListener((ListChangeListener<T>) change -> disableOrEnableButtons());
		disableOrEnableButtons();
		configure();
	}

	/**
	 * Configure the components and added the components on view.
	 */
	private void configure() {
		VBox vBox = new VBox(buttonInputAll, buttonInputAllSelected, buttonOutputAllSelected, buttonOutputAll);
		vBox.setAlignment(Pos.CENTER);
		vBox.setSpacing(5);
		this.getChildren().addAll(inputList, vBox, outputList);
		this.setSpacing(5);
		// If the stylesheet resource is missing, getResource returns null and this throws
		// NullPointerException.
		this.getStylesheets().add(DualList.class.getClassLoader().getResource("ao/it/mimo/desktop/components/css/dual-list.css").toExternalForm());
	}

	/**
	 * @return the inputList
	 */
	public ListView<T> getInputList() {
		return inputList;
	}

	/**
	 * @param inputList the inputList to set
	 */
	public void setInputList(ListView<T> inputList) {
		// Only swaps the field. The view still shows the list added in configure, while the
		// buttons act on the new one.
		this.inputList = inputList;
	}

	/**
	 * @return the outputList
	 */
	public ListView<T> getOutputList() {
		return outputList;
	}

	/**
	 * @param outputList the outputList to set
	 */
	public void setOutputList(ListView<T> outputList) {
		this.outputList = outputList;
	}

	/**
	 * Component behavior for forward.
	 */
	private void loadItensToRightList(boolean select) {
		// The move runs later on the FX thread, after the click handler has returned.
		Platform.runLater(() -> {
			loadItens(this.inputList, this.outputList, select);
		});
	}

	/**
	 * Component behavior for rewind.
	 */
	private void loadItensToLeftList(boolean select) {
		Platform.runLater(() -> {
			loadItens(this.outputList, this.inputList, select);
		});
	}

	private void loadItens(ListView<T> from, ListView<T> to, boolean select) {
		if (select) {
			// All selected items are added to the target before any are removed from the source. A
			// copy is walked, as each removal changes the live selection.
			ObservableList<T> selectedItems = FXCollections.observableArrayList(from.getSelectionModel().getSelectedItems());
			selectedItems.forEach(selectedItem -> {
				to.getItems().add(selectedItem);
			});
			selectedItems.forEach(selectedItem -> {
				from.getItems().remove(selectedItem);
			});
		} else {
			// Copies every item, then empties the source.
			from.getItems().forEach(item -> {
				to.getItems().add(item);
			});
			from.getItems().clear();
		}
	}

	/**
	 * Disable or enable the buttons.
	 */
	private void disableOrEnableButtons() {
		// A button is disabled when the list it takes items from is empty.
		this.buttonInputAll.setDisable(this.inputList.getItems().isEmpty());
		this.buttonInputAllSelected.setDisable(this.inputList.getItems().isEmpty());
		this.buttonOutputAll.setDisable(this.outputList.getItems().isEmpty());
		this.buttonOutputAllSelected.setDisable(this.outputList.getItems().isEmpty());
	}
}
