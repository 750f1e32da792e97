package lordavia.rndgroup.com.lordavia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The child's phone book: basic and SOS contacts, and whether calls to each list are on. Stored
 * as contacts/contacts.txt by Utils.storeContactsToDB.
 */
public class ContactsBook implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The avatar drawables the app ships. The adapters throw on any other icon name.
     */
    private static final Set<String> AVATARS = new HashSet<>(Arrays.asList(
            "duck_contact", "sos_contact", "father_contact", "mother_contact", "granny_contact",
            "grandpa_contact", "sister_contact", "bro_contact", "fire_contact", "medic_contact",
            "flasher_contact"));

    private boolean enabled;
    private boolean sosEnabled;
    private ArrayList<ContactUnit> basicContacts;
    private ArrayList<ContactUnit> sosContacts;

    /**
     * The default book: no contacts, calls and SOS off.
     */
    public ContactsBook() {
        enabled = false;
        sosEnabled = false;
        basicContacts = new ArrayList<>();
        sosContacts = new ArrayList<>();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSosEnabled() {
        return sosEnabled;
    }

    public void setSosEnabled(boolean sosEnabled) {
        this.sosEnabled = sosEnabled;
    }

    public ArrayList<ContactUnit> getBasicContacts() {
        return basicContacts;
    }

    public void setBasicContacts(ArrayList<ContactUnit> basicContacts) {
        this.basicContacts = basicContacts;
    }

    public ArrayList<ContactUnit> getSosContacts() {
        return sosContacts;
    }

    public void setSosContacts(ArrayList<ContactUnit> sosContacts) {
        this.sosContacts = sosContacts;
    }

    /**
     * True when some contact's icon names no shipped avatar.
     */
    public boolean updateIsNeeded() {
        for (ContactUnit c : allContacts()) {
            if (!AVATARS.contains(c.getIconString())) return true;
        }
        return false;
    }

    /**
     * Gives each contact whose icon names no shipped avatar its category's default icon:
     * "sos_contact" for sos, "duck_contact" otherwise.
     */
    public void repairContactsIcons() {
        for (ContactUnit c : allContacts()) {
            if (!AVATARS.contains(c.getIconString())) {
                c.setIconString("sos".equals(c.getCategory()) ? "sos_contact" : "duck_contact");
            }
        }
    }

    private ArrayList<ContactUnit> allContacts() {
        ArrayList<ContactUnit> all = new ArrayList<>(basicContacts);
        all.addAll(sosContacts);
        return all;
    }
}
