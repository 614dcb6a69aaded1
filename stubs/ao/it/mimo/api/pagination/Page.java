// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.pagination;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One page (pages start at 0) of a list; size 0 means the whole list. An empty list is one empty page. */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> content;
    private final Pagination pagination;

    public Page(List<T> all, long size, long page) {
        int total = all.size();
        int s = size <= 0 ? Math.max(total, 1) : (int) size;
        int p = (int) Math.max(page, 0);
        int totalPages = Math.max(1, (total + s - 1) / s);
        int from = (int) Math.min((long) p * s, total);
        int to = Math.min(from + s, total);
        this.content = new ArrayList<>(all.subList(from, to));
        this.pagination = new Pagination(s, p, totalPages, content.size());
    }

    public Page(List<T> all) {
        this(all, 0, 0);
    }

    public List<T> getContent() {
        return content;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
