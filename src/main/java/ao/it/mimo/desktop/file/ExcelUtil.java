/*
 * Reads the first sheet of an Excel workbook, picked by file extension, into a flat list of column
 * A values or into a list of contacts. Each public method only dispatches to a .xls (HSSF) or
 * .xlsx (XSSF) twin, and the twins run the same row loop. No state is kept between calls. Contact
 * loading keeps rows whose country code is 244 and whose phone passes TelefoneValidator, drops
 * repeated phones and stops at 10000 contacts.
 */
package ao.it.mimo.desktop.file;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.desktop.validator.TelefoneValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 *
 * A Biblioteca POI do Apache manipula arquivos Excel. 

 * -No formato .xls usa a classe HSSF (Horrible SpreadSheet Format) 

 * -No formato .xlsx é com XSSF (XML SpreadSheet Format).
 *
 */
public class ExcelUtil {

    /**
     * Matched case-sensitively against the end of the file name, so "lista.XLS" matches neither
     * suffix.
     */
    private final String EXTENSAO_XLS = ".xls";
    private final String EXTENSAO_XLSX = ".xlsx";

    /**
     * Compared as text against text cells, and parsed to 244.0 when compared against numeric
     * cells.
     */
    private final static String CODIGO_PAIS = "244";

    /**
     * Returns null, not an empty list, when the name ends in neither suffix. A ".xlsx" name never
     * ends in ".xls", so the first test cannot catch it.
     */
    public List<Contact> carregarContactos(File excel) {
        if (excel.getName().endsWith(EXTENSAO_XLS)) {
            return carregarContactosXLS(excel);
        }
        if (excel.getName().endsWith(EXTENSAO_XLSX)) {
            return carregarContactosXLSX(excel);
        }
        return null;
    }

    public List<String> lerFicheiro(File excel) {
        // Prints the current time to standard output before reading. It has no effect on the
        // result.
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
        if (excel.getName().endsWith(EXTENSAO_XLS)) {
            return lerFicheiroXLS(excel);
        }
        if (excel.getName().endsWith(EXTENSAO_XLSX)) {
            return lerFicheiroXLSX(excel);
        }
        // Same null return as carregarContactos for an unknown extension, so callers must check
        // for it.
        return null;
    }
//Método para ler ficheiro em formato .xls

    private List<String> lerFicheiroXLS(File excel) {
        // Only column A of each row of the first sheet is read. A text header row is returned like
        // any other value, and rows the sheet does not store are never visited.
        List<String> destinatarios = new ArrayList<>();
        try ( FileInputStream arquivo = new FileInputStream(excel);) {

            HSSFWorkbook workbook = new HSSFWorkbook(arquivo);

            HSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // CREATE_NULL_AS_BLANK gives a blank cell instead of null for a missing column, so
                // the type checks below never meet null.
                Cell cell = row.getCell(0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                // Only numeric and text cells are kept. Cells of any other type, and missing cells
                // (read as blank), are skipped without notice.
                if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                    // Narrowing to long drops any fraction, so 923456789.0 gives "923456789" and
                    // 244923456789.0 gives "244923456789".
                    String telemovel = String.valueOf((long) cell.getNumericCellValue());
                    destinatarios.add(telemovel);
                } else if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    // Text is kept exactly as stored, with no trimming or phone validation, unlike
                    // the contact loaders.
                    destinatarios.add(cell.getStringCellValue());
                }
            }

        } catch (FileNotFoundException e) {
            // Opening the stream fails before any row is read, so the empty list is returned after
            // this message.
            e.printStackTrace();
            System.out.println("Arquivo Excel não encontrado!");
        } catch (IOException ex) {
            Logger.getLogger(ExcelUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // After a caught read error the list built so far is still returned, never null.
        return destinatarios;
    }
//Método para ler ficheiro em formato .xlsx

    private List<String> lerFicheiroXLSX(File excel) {
        // Mirrors lerFicheiroXLS row by row; only the workbook and sheet classes differ, so the
        // two must be kept in step when the rules change.
        List<String> destinatarios = new ArrayList<>();
        try ( FileInputStream arquivo = new FileInputStream(excel);) {

            XSSFWorkbook workbook = new XSSFWorkbook(arquivo);

            XSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Cell cell = row.getCell(0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                // The HSSFCell type constants are the shared Cell int constants, so they also
                // compare correctly against XSSF cells.
                if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                    String telemovel = String.valueOf((long) cell.getNumericCellValue());
                    destinatarios.add(telemovel);
                } else if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    destinatarios.add(cell.getStringCellValue());
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("Arquivo Excel não encontrado!");
        } catch (IOException ex) {
            Logger.getLogger(ExcelUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return destinatarios;
    }
//Método para carregar os contactos de um ficheiro em formato .xls

    private List<Contact> carregarContactosXLS(File excel) {
        // Expects the name in column A, the country code in column B and the phone in column C.
        // Each row goes through the country, phone and duplicate checks in that order, and the
        // first check that fails skips the row.
        List<Contact> destinatarios = new ArrayList<>();
        // Phones accepted so far in this call. The first row with a given phone wins, and later
        // rows with the same phone are dropped even if their name differs.
        Set<String> telemoveis = new HashSet<>();
        try ( FileInputStream arquivo = new FileInputStream(excel);) {

            HSSFWorkbook workbook = new HSSFWorkbook(arquivo);

            HSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Cell cellNome = row.getCell(0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                Cell cellCodigoDoPais = row.getCell(1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                Cell cellTelemovel = row.getCell(2, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                Contact contacto = new Contact();
                // A numeric name is read as its digits, as numeric phones are. A missing name cell is
                // read as blank, which gives "".
                contacto.setName(cellNome.getCellType() == HSSFCell.CELL_TYPE_NUMERIC ? String.valueOf((long) cellNome.getNumericCellValue()) : cellNome.getStringCellValue());

                // Rows whose country code is not 244 are dropped, as are rows whose country cell is
                // neither number nor text (missing, blank or a formula).
                if (cellCodigoDoPais.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                    // 244 stored as a number reads back as 244.0, which equals
                    // Double.parseDouble("244"). A value such as 244.5 or 351 fails, and the row
                    // is skipped.
                    if (cellCodigoDoPais.getNumericCellValue() != Double.parseDouble(CODIGO_PAIS)) {
                        continue;
                    }
                    // The int cast turns 244.0 into "244", so numeric and text cells give the same
                    // country code.
                    contacto.setCountryCode(String.valueOf((int) cellCodigoDoPais.getNumericCellValue()));
                } else if (cellCodigoDoPais.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    // Text must match exactly, so " 244" or "+244" is rejected.
                    if (!cellCodigoDoPais.getStringCellValue().equals(CODIGO_PAIS)) {
                        continue;
                    }
                    contacto.setCountryCode(cellCodigoDoPais.getStringCellValue());
                } else {
                    continue;
                }
                //Ler os números
                if (cellTelemovel.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                    // For numeric phones the value is stored before it is validated, while text
                    // phones are validated before they are stored. In both paths a rejected row is
                    // never added, nor is a row whose phone cell is neither number nor text.
                    contacto.setPhone(String.valueOf((long) cellTelemovel.getNumericCellValue()));
                    if (!TelefoneValidator.isTelefone(contacto.getPhone())) {
                        continue;
                    }
                } else if (cellTelemovel.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    if (!TelefoneValidator.isTelefone(cellTelemovel.getStringCellValue())) {
                        continue;
                    }
                    contacto.setPhone(cellTelemovel.getStringCellValue());
                } else {
                    continue;
                }
                //Se o número já foi carregado alguma vez, não carrega-lo de novo
                if (telemoveis.contains(contacto.getPhone())) {
                    // A numeric 923456789 and a text "923456789" become the same string here, so
                    // whichever comes later counts as a repeat.
                    continue;
                }
                // A phone is recorded only once its row is accepted, so a row rejected earlier
                // never blocks a later row with the same phone.
                telemoveis.add(contacto.getPhone());
                destinatarios.add(contacto);
                // The check runs after adding, so the list holds at most 10000 contacts. Rows
                // after the 10000th accepted one are never read.
                if (destinatarios.size() >= 10000) {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("Arquivo Excel não encontrado!");
        } catch (IOException ex) {
            Logger.getLogger(ExcelUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // After either caught exception the contacts gathered so far are returned.
        return destinatarios;
    }
//Método para carregar os contactos de um ficheiro em formato .xlsx

    private List<Contact> carregarContactosXLSX(File excel) {
        // Applies the same column layout and the same country, phone, duplicate and 10000 limit
        // rules as carregarContactosXLS.
        List<Contact> destinatarios = new ArrayList<>();
        try ( FileInputStream arquivo = new FileInputStream(excel);) {

            XSSFWorkbook workbook = new XSSFWorkbook(arquivo);

            XSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();

            // Unlike in the .xls twin, the set is created inside the try block once the workbook
            // has opened. It is still new for every call.
            Set<String> telemoveis = new HashSet<>();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Cell cellNome = row.getCell(0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                Cell cellCodigoDoPais = row.getCell(1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                Cell cellTelemovel = row.getCell(2, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                Contact contacto = new Contact();
                contacto.setName(cellNome.getCellType() == HSSFCell.CELL_TYPE_NUMERIC ? String.valueOf((long) cellNome.getNumericCellValue()) : cellNome.getStringCellValue());

                if (cellCodigoDoPais.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                    if (cellCodigoDoPais.getNumericCellValue() != Double.parseDouble(CODIGO_PAIS)) {
                        continue;
                    }
                    contacto.setCountryCode(String.valueOf((int) cellCodigoDoPais.getNumericCellValue()));
                } else if (cellCodigoDoPais.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    if (!cellCodigoDoPais.getStringCellValue().equals(CODIGO_PAIS)) {
                        continue;
                    }
                    contacto.setCountryCode(cellCodigoDoPais.getStringCellValue());
                } else {
                    continue;
                }
                //Ler os números
                if (cellTelemovel.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                    contacto.setPhone(String.valueOf((long) cellTelemovel.getNumericCellValue()));
                    if (!TelefoneValidator.isTelefone(contacto.getPhone())) {
                        continue;
                    }
                } else if (cellTelemovel.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    if (!TelefoneValidator.isTelefone(cellTelemovel.getStringCellValue())) {
                        continue;
                    }
                    contacto.setPhone(cellTelemovel.getStringCellValue());
                } else {
                    continue;
                }
                //Se o número já foi carregado alguma vez, não carrega-lo de novo
                if (telemoveis.contains(contacto.getPhone())) {
                    continue;
                }
                telemoveis.add(contacto.getPhone());
                destinatarios.add(contacto);

                if (destinatarios.size() >= 10000) {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("Arquivo Excel não encontrado!");
        } catch (IOException ex) {
            Logger.getLogger(ExcelUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return destinatarios;
    }
}
