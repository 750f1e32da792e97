package lordavia.rndgroup.com.lordavia;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A launchable app: label, package name, icon and the category it is allowed in (null when in
 * none). Equal by package name. The icon is not parcelled and comes back null.
 */
public class AppUnit implements Parcelable {

    public String label;
    public String name;
    public Drawable icon;
    private String category;

    public AppUnit(String label, String name, Drawable icon, String category) {
        this.label = label;
        this.name = name;
        this.icon = icon;
        this.category = category;
    }

    protected AppUnit(Parcel in) {
        label = in.readString();
        name = in.readString();
        category = in.readString();
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The form stored in the "apps" setting: {"label":…, "name":…}.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("label", label);
            result.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppUnit && name.equals(((AppUnit) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(name);
        dest.writeString(category);
    }

    public static final Creator<AppUnit> CREATOR = new Creator<AppUnit>() {
        @Override
        public AppUnit createFromParcel(Parcel in) {
            return new AppUnit(in);
        }

        @Override
        public AppUnit[] newArray(int size) {
            return new AppUnit[size];
        }
    };
}
