// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Note;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import java.util.ArrayList;
import java.util.List;

/** The logged-in account's notes (message texts kept for reuse), newest first. */
public class NoteService {

    private final String token;

    NoteService(String token) {
        this.token = token;
    }

    public Page<Note> findAll() throws MimoException {
        return findAll(0L, 0L, null);
    }

    public Page<Note> findAll(Long size, Long page) throws MimoException {
        return findAll(size, page, null);
    }

    /** Notes whose title or content contains the filter. */
    public Page<Note> findAll(Long size, Long page, String filter) throws MimoException {
        return PlatformState.call(false, s -> {
            String f = filter == null ? "" : filter.trim().toLowerCase();
            List<Note> found = new ArrayList<>();
            for (Note n : s.account(token).notes) {
                if (n.getTitle().toLowerCase().contains(f) || n.getContent().toLowerCase().contains(f)) {
                    found.add(n);
                }
            }
            return new Page<>(found, size, page);
        });
    }

    public void add(Note note) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            checkTitle(note);
            Note stored = new Note(note.getTitle(), note.getContent());
            stored.setId(s.nextId());
            account.notes.add(0, stored);
            return null;
        });
    }

    /** Changes the title and content of the note with the same id. */
    public void update(Note note) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            checkTitle(note);
            for (Note n : account.notes) {
                if (n.getId().equals(note.getId())) {
                    n.setTitle(note.getTitle());
                    n.setContent(note.getContent());
                    return null;
                }
            }
            throw new MimoException("note not found");
        });
    }

    public void delete(List<String> titles) throws MimoException {
        PlatformState.call(true, s -> s.account(token).notes.removeIf(n -> titles.contains(n.getTitle())));
    }

    private static void checkTitle(Note note) throws MimoException {
        if (note.getTitle() == null || note.getTitle().length() > 25) {
            throw new MimoException("title: size must be between 0 and 25");
        }
    }
}
