/*
 * Keeps the username of the last logged-in user in user.txt, resolved against the process working
 * directory. The constructor makes sure the file exists, getLastUserLogged reads its first line,
 * and the writer replaces the whole content.
 */
package ao.it.mimo.desktop.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class TextFileReader {

    final Path file = FileSystems.getDefault().getPath("user.txt");

    public TextFileReader() {
        // Any failure to create the file is swallowed. Later reads then print the error and fall
        // back to an empty list.
        try {
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
        } catch (Exception e) {
        }
    }

    public String getLastUserLogged() {
        List<String> conteudo = lerConteudoDoFicheiro();
        // An empty or unreadable file gives null rather than an empty string.
        return conteudo.isEmpty() ? null : conteudo.get(0);
    }

    private List<String> lerConteudoDoFicheiro() {
        try {
            return Files.readAllLines(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        }

    }

    public void escreverNoFicheiroOUsernameDoUltimoUtilizadorLogado(String utilizador) {
        try {
            // TRUNCATE_EXISTING replaces the previous name, and no newline is added. Without
            // CREATE this throws if the file was removed after construction, and the error is only
            // printed.
            Files.write(file, utilizador.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
