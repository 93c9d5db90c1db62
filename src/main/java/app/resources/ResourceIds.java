/*
 * Holds one fixed integer identifier as a shared constant.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int ID = 2131230859;
}
