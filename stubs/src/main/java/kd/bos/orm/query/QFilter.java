// Stand-in of the platform's QFilter: a condition on a property path, joined with others by and/or;
// the stand-in store evaluates it in Java on loaded objects (standin.Query).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(Boolean.TRUE);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(Boolean.FALSE);
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter> getNests() {
        return nests;
    }

    public List<Boolean> getNestIsAnd() {
        return nestIsAnd;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (int i = 0; i < nests.size(); i++) {
            text.append(nestIsAnd.get(i) ? " and " : " or ").append(nests.get(i));
        }
        return text.append(')').toString();
    }
}
