/* Stand-in for the host platform: a reference held by a stored object, resolved when it is read. */
package host;

public final class Ref {

    public final String entity;
    public final Object pk;

    public Ref(String entity, Object pk) {
        this.entity = entity;
        this.pk = pk;
    }

    @Override
    public String toString() {
        return "@" + entity + ":" + pk;
    }
}
