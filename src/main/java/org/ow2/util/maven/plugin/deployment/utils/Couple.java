package org.ow2.util.maven.plugin.deployment.utils;

/**
 * Useful class to manipulate a collection of two objects.
 *
 * @param <E1> Object type of 'e1' element
 * @param <E2> Object type of 'e2' element
 */
public class Couple<E1, E2> {

    // ================= Variables =================

    /**
     * first object
     */
    private E1 e1;
    /**
     * second object
     */
    private E2 e2;

    // ================= Methods =================

    /**
     * create a new empty couple
     */
    public Couple() {
        // Both elements start null and may stay null; the getters return null in that case.
        e1 = null;
        e2 = null;
    }

    /**
     * create a new couple(e1, e2)
     *
     * @param e1 first object
     * @param e2 second object
     */
    public Couple(E1 e1, E2 e2) {
        this.e1 = e1;
        this.e2 = e2;
    }

    /**
     * set the first element
     *
     * @param e1 object
     */
    public void setFirst(E1 e1) {
        this.e1 = e1;
    }

    /**
     * returns the first element
     *
     * @return the first element
     */
    public E1 first() {
        return e1;
    }

    /**
     * set the second element
     *
     * @param e2 object
     */
    public void setSecond(E2 e2) {
        this.e2 = e2;
    }

    /**
     * returns the second element
     *
     * @return the second element
     */
    public E2 second() {
        return e2;
    }

    /**
     * toString
     *
     * @return a String
     */
    @Override
    public String toString() {
        // Null elements print as "null", so a couple of "a" and null prints as "( a ; null )".
        final StringBuffer buffer = new StringBuffer("( ");
        if (e1 == null)
            buffer.append("null");
        else
            buffer.append(e1.toString());

        buffer.append(" ; ");
        if (e2 == null)
            buffer.append("null");
        else
            buffer.append(e2.toString());
        buffer.append(" )");
        return buffer.toString();
    }
}
