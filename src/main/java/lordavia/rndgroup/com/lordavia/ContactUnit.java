/*
 * A plain serializable record that ContactsBook keeps in its basic and SOS lists and writes out
 * inside the stored book. ContactsBook reads the category to choose a default avatar and rewrites
 * the icon name through setIconString when it names no shipped drawable.
 */
package lordavia.rndgroup.com.lordavia;

import java.io.Serializable;

/**
 * One contact of the book: name, phone number, category ("basic" or "sos") and the drawable
 * name of its avatar.
 */
public class ContactUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    public String label;
    private String phone;
    /**
     * This has no setter, so it is fixed at construction; repairContactsIcons compares it with
     * "sos" and gives every other value the duck avatar.
     */
    private String category;
    private String iconString;

    public ContactUnit(String label, String phone, String category, String iconString) {
        this.label = label;
        this.phone = phone;
        this.category = category;
        this.iconString = iconString;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIconString() {
        return iconString;
    }

    public void setIconString(String iconString) {
        this.iconString = iconString;
    }

    public String getCategory() {
        return category;
    }
}
