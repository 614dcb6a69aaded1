/*
 * Wraps a JFXCheckBox with fixed checked and unchecked colours, and reports or sets the selection
 * through that box.
 */
package ao.it.mimo.desktop.bean;

import com.jfoenix.controls.JFXCheckBox;

import javafx.scene.paint.Color;

public class CelulaCheckBox2 {

    protected JFXCheckBox selecionado = new JFXCheckBox();

    public CelulaCheckBox2() {
        selecionado.setCheckedColor(Color.web("#5599db"));
        selecionado.setUnCheckedColor(Color.web("#b1b0b0"));
    }

    public boolean isSelecionado() {
        return selecionado.isSelected();
    }

    /**
     * Replacing the box drops the colours set in the constructor, and later reads and setValue act
     * on the new box.
     */
    public void setSelecionado(JFXCheckBox selecionado) {
        this.selecionado = selecionado;
    }

    public void setValue(Boolean value) {
        selecionado.setSelected(value);
    }
}
