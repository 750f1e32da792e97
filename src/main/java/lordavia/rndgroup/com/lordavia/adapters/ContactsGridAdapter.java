/*
 * Lays out the contacts of one category as editable tiles, with an extra add tile after the last
 * contact unless the category is "sos" and already holds three. A tap on any tile opens
 * EditContactActivity for a result, with either the tapped contact or a fresh one. A long press on
 * a contact tile starts a drag and tells the host, which must be a PhoneSettings, to show its drop
 * area. Both listeners are built once and read the tile's position from its view tag, so getView
 * sets that tag on every tile. New non-sos contacts start with "+" followed by a dialing code
 * looked up from the SIM country.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.activities.EditContactActivity;
import lordavia.rndgroup.com.lordavia.activities.PhoneSettings;

import java.util.ArrayList;

public class ContactsGridAdapter extends BaseAdapter {

    private final Activity context;
    private final Vibrator vibe;
    private ArrayList<ContactUnit> contactsBook;
    /**
     * Starts as "+" and has the SIM's dialing code appended in the constructor; if no code is
     * found it stays "+".
     */
    private String countryPrefix = "+";
    private final String cat;

    private View.OnLongClickListener longClickListener;

    private View.OnClickListener clickListenerForAdd;

    public ContactsGridAdapter(Activity cont, ArrayList<ContactUnit> contacts, String category){
        this.context = cont;
        // getCountryZipCode reads context, so context has to be assigned before this line runs.
        this.countryPrefix = countryPrefix + getCountryZipCode();
        System.out.println("COUNTRY PREFIX " + countryPrefix);
        this.contactsBook = contacts;
        cat = category;
        this.vibe = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

        clickListenerForAdd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, EditContactActivity.class);

                ContactUnit contact;

                // The tag equals contactsBook.size() only on the trailing add tile; any smaller
                // value edits the existing contact at that index.
                if ((Integer)(v.getTag()) != contactsBook.size()){
                    contact = contactsBook.get((Integer) v.getTag());
                    // The extra "new" carries the edited index, while -1 below marks a contact
                    // that is not yet in the list.
                    i.putExtra("new", ((Integer) v.getTag()).intValue());
                }
                else {
                    // A new sos contact gets an empty phone and the sos_contact icon. A new
                    // contact in any other category gets the country prefix as its phone and the
                    // duck_contact icon.
                    if (cat.equals("sos")){
                        contact = new ContactUnit("", "", cat, "sos_contact");
                    }
                    else{
                        contact = new ContactUnit("", countryPrefix, cat, "duck_contact");
                    }
                    i.putExtra("new", -1);
                }

                i.putExtra("unit", contact);
                // The edit result comes back to the host activity under ADD_EDIT_CONTACT.
                context.startActivityForResult(i, Utils.ADD_EDIT_CONTACT);
            }
        };

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipData data = ClipData.newPlainText("", "");
                vibe.vibrate(50);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, shadowBuilder, v, 0);
                // The dragged tile is hidden, and then the host is asked to show its drop area.
                // The cast throws ClassCastException if the host is not a PhoneSettings.
                v.setVisibility(View.INVISIBLE);
                ((PhoneSettings)context).setVisibilityDrop(true);
                return true;
            }

        };
    }

    @Override
    public int getCount() {
        // For example, an sos category with 3 contacts gives 3 tiles and no add tile. An sos
        // category with 2 contacts gives 3 tiles, with the add tile at position 2. Any other
        // category with 5 contacts gives 6 tiles.
        return (cat.equals("sos") && (contactsBook.size() == 3))? contactsBook.size() :contactsBook.size()+1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position; getItem returns null, so callers work from positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView = View.inflate(context, R.layout.item, null);
        gridView.setLayoutParams(new AbsListView.LayoutParams((int)context.
                getResources().getDimension(R.dimen.grid_item_width), (int)
                context.getResources().getDimension(R.dimen.grid_item_height)));
        TextView contactLabel = (TextView) gridView.findViewById(R.id.item_app_label);
        contactLabel.setTextColor(context.getResources().getColor(android.R.color.white));
        ImageView contactIcon = (ImageView) gridView.findViewById(R.id.item_app_icon);
        // Only the add tile is given no long-click listener, so it cannot be dragged.
        if (position == contactsBook.size()){
            contactIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.button_add_shape));
            contactLabel.setText(context.getResources().getString(R.string.add_contact));
            gridView.setOnClickListener(clickListenerForAdd);
            gridView.setTag(position);
        } else {
            contactIcon.setImageDrawable(getDrawableByName(contactsBook.get(position).getIconString()));
            contactLabel.setText(contactsBook.get(position).label.toString());
            gridView.setOnLongClickListener(longClickListener);
            // Contact tiles share the add tile's click listener; the position tag tells it which
            // contact to open.
            gridView.setOnClickListener(clickListenerForAdd);
            gridView.setTag(position);
        }
        return gridView;
    }

    private Drawable getDrawableByName(String name){
        int resourceId = this.context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
        return this.context.getResources().getDrawable(resourceId);
    }

    private String getCountryZipCode(){
        String countryZipCode="";
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM's ISO country code is upper-cased to match the codes in the CountryCodes
            // array; it can be empty when no SIM is present, and then nothing matches.
            String countryId= manager.getSimCountryIso().toUpperCase();
            String[] codes= context.getResources().getStringArray(R.array.CountryCodes);
            for(int i=0;i<codes.length;i++){
                // Each entry is split as "dialing code,ISO code", so parts[0] is returned when
                // parts[1] matches the SIM country.
                String[] parts=codes[i].split(",");
                if(parts[1].trim().equals(countryId.trim())){
                    countryZipCode=parts[0];
                    break;
                }
            }
        } catch (Exception e) {
        }
        return countryZipCode;
    }
}
