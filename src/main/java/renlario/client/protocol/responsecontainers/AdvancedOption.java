/*
 * Plain data holder with public size, index and string fields, and no behavior.
 */
package renlario.client.protocol.responsecontainers;

public class AdvancedOption {
    public int width;
    public int height;
    public int index;
    public String key;
    public String format;
    public String mode;
    public String type;
    public String name;
    public String unit;
    public String value;
}
