// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.pagination;

import java.io.Serializable;

public class Pagination implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer size;
    private final Integer page;
    private final Integer totalPages;
    private final Integer numberOfElements;

    public Pagination(Integer size, Integer page, Integer totalPages, Integer numberOfElements) {
        this.size = size;
        this.page = page;
        this.totalPages = totalPages;
        this.numberOfElements = numberOfElements;
    }

    public boolean isFirst() {
        return page <= 0;
    }

    public boolean isLast() {
        return page >= totalPages - 1;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public Integer getNumberOfElements() {
        return numberOfElements;
    }
}
