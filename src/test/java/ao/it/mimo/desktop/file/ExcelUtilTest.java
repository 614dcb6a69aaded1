package ao.it.mimo.desktop.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ao.it.mimo.api.domain.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules ExcelUtil applies to contact files (A name, B country code, C phone) and to recipient files (column A). */
class ExcelUtilTest {

    @TempDir
    Path pasta;

    @Test
    void carregaContactosDe244ComTelefoneValidoSemRepetidosNosDoisFormatos() throws Exception {
        for (String nome : Arrays.asList("contactos.xls", "contactos.xlsx")) {
            File ficheiro = escrever(nome, new Object[][] {
                {"Nome", "Código", "Telefone"},          // header: dropped by the country rule
                {"Ana", 244d, 923456789d},               // numeric cells
                {"Rui", "244", "+244912345678"},         // text cells, the phone kept as typed
                {"Eva", 351d, 923000001d},               // other country
                {"Ivo", "+244", "923000002"},            // country text must be exactly 244
                {"Má", 244d, "12345"},                   // invalid phone
                {"Ana 2", "244", 923456789d},            // repeated phone
                {"Luís", 244d, 244934567890d},           // 12-digit number kept whole
                {null, 244d, 923456001d},                // no name cell: name ""
                {123d, "244", "923456002"},              // numeric name
                {"Sem País", null, 923456003d},          // no country cell
                {"Sem Telefone", 244d},                  // no phone cell
                {"Falso", 244d, false},                  // phone neither number nor text
            });

            List<Contact> contactos = new ExcelUtil().carregarContactos(ficheiro);

            assertEquals(Arrays.asList("Ana/244/923456789", "Rui/244/+244912345678", "Luís/244/244934567890", "/244/923456001", "123/244/923456002"),
                    contactos.stream().map(c -> c.getName() + "/" + c.getCountryCode() + "/" + c.getPhone()).collect(Collectors.toList()), nome);
        }
        assertNull(new ExcelUtil().carregarContactos(escrever("CONTACTOS.XLS", new Object[][] {{"Ana", 244d, 923456789d}})));
    }

    @Test
    void leAColunaADosDestinatariosNosDoisFormatos() throws Exception {
        for (String nome : Arrays.asList("destinatarios.xls", "destinatarios.xlsx")) {
            File ficheiro = escrever(nome, new Object[][] {
                {923456789d, "ignorada"},
                {244923456789d},
                {"+244912345678"},
                {true},                                   // neither number nor text: skipped
                {null, "sem coluna A"},                   // no cell in column A: skipped
            });

            assertEquals(Arrays.asList("923456789", "244923456789", "+244912345678"), new ExcelUtil().lerFicheiro(ficheiro), nome);
        }
    }

    /** Writes the rows to sheet 0 of a new .xls or .xlsx file (by its suffix); Double, String and Boolean cells, none for null. */
    private File escrever(String nome, Object[][] linhas) throws Exception {
        File ficheiro = pasta.resolve(nome).toFile();
        try (Workbook livro = nome.toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
                OutputStream saida = new FileOutputStream(ficheiro)) {
            Sheet folha = livro.createSheet();
            for (int i = 0; i < linhas.length; i++) {
                Row linha = folha.createRow(i);
                for (int j = 0; j < linhas[i].length; j++) {
                    Object valor = linhas[i][j];
                    if (valor == null) {
                        continue;
                    } else if (valor instanceof Double) {
                        linha.createCell(j).setCellValue((Double) valor);
                    } else if (valor instanceof Boolean) {
                        linha.createCell(j).setCellValue((Boolean) valor);
                    } else {
                        linha.createCell(j).setCellValue((String) valor);
                    }
                }
            }
            livro.write(saida);
        }
        return ficheiro;
    }
}
