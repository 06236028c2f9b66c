/*
 * Plain holder of public fields for an icon id, altIcon, bez, bezColor and data.
 */
package at.dorvimex.InntalApp.globals;

public class Button {
    public int    Icon;
    public String altIcon;
    public String bez;
    public String bezColor;
    public String data;
}
