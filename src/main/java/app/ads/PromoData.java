/*
 * Holds the static promo list that the card controller reads. load builds a JSON text from string
 * and drawable resources and parses it into data. parseItems then keeps only the items whose
 * language pattern matches the current locale. The controller reads items through getItem and the
 * shared cyclic index. Each getter returns an empty string when its field is missing, and getLine1
 * uses the stored context to resolve numeric string ids.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PromoData {

    /**
     * Shared rotation index into list; setIndex keeps it within range.
     */
    private static int nb = 0;
    private static JSONObject data = new JSONObject();// array
    /**
     * Items filtered for the current locale; each parseItems call that finds an array rebuilds it.
     */
    private static final ArrayList<JSONObject> list = new ArrayList<>();
    /**
     * Set at the end of load, so getLine1 resolves resource ids only after a load has run.
     */
    private static WeakReference<Context> contextRef = new WeakReference<>(null);

    /**
     * Matches each item's language regex against the whole Locale.toString value; for example,
     * pl.* matches pl_PL but not en_US. An empty pattern or an invalid regex keeps the item. If
     * data has no array, the lookup throws before clear, so the previous list stays.
     */
    private static void parseItems() {

        try {

            JSONArray arr = (null == data ? new JSONObject() : data).getJSONArray("array");
            list.clear();
            String currentLang = Locale.getDefault().toString();

            for (int i = 0; i < arr.length(); i++) {

                JSONObject obj = (JSONObject) arr.get(i);
                String pat = obj.getString("language");

                if (pat.isEmpty()) {
                    list.add(obj);//  no language filter
                } else {
                    try {
                        if (Pattern.compile(pat).matcher(currentLang).matches()) {
                            list.add(obj);
                        }//add to list only from ones matching current language
                    } catch (Exception e) {
                        AdUtils.logError(e, "demoAppCodeMOAD", "217");
                        list.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "127");
        }

    }

    public static String getBackground(JSONObject jo) {

        try {
            return jo.getString("background");
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "93");
            return "";
        }
    }

    public static String getImage(JSONObject js) {
        try {
            return js.getString("image");
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "84");
            return "";
        }
    }

    /**
     * Only line1 gets id resolution; line2 is returned as stored.
     */
    public static String getLine1(JSONObject js) {

        try {
            String s = js.getString("line1");

            try {//  if the string is the numeric id from localized string resources
                if (null != contextRef) {
                    Context context = contextRef.get();
                    if (null != context) {
                        s = context.getString(Integer.decode(s));
                    }
                }
            } catch (Exception e) {
                Log.d("demoAppCodeMOAD", " (*) line 1 not a number R value");
                //will return the same value, if the json uses plain text instead of ids
            }
            return s;
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "47");
            return "";
        }
    }

    public static String getLine2(JSONObject js) {

        try {
            return js.getString("line2");
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "56");
            return "";
        }
    }

    public static String getLink(JSONObject jo) {
        try {
            return jo.getString("link");
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "102");
            return "";
        }
    }

    public static int getIndex() {
        return nb;
    }

    /**
     * There is no bounds check, so an empty list or an index past its end throws
     * IndexOutOfBoundsException.
     */
    public static JSONObject getItem(int nb) {
        return list.get(nb);
    }

    /**
     * Each item's image and background are written as bare resource numbers, then read back as
     * strings for the controller to decode. Titles and descriptions are inserted as literal text.
     * On any failure the error is logged and list keeps its previous items.
     */
    public static void load(Context context) {

        try {
            String json = "{\"array\" : [{" + "\"line1\" : \"" + context.getString(R.string.ad_item1_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item1_desc) + "\"," + "\"image\" : " + R.drawable.ad_mact_fore + "," + "\"background\" : " + R.drawable.ad_mact_bg + "," + "\"language\" : \"\"," + "\"link\" : \"https://play.google.com/store/apps/details?id=com.example.weather.pocketweather\"" + "}," +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item4_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item4_desc) + "\"," + "\"image\" : " + R.drawable.ad_youb_fore + "," + "\"background\" : " + R.drawable.ad_youb_bg + "," + "\"language\" : \"pl.*\"," + "\"link\" : \"https://www.youtube.com/@examplechannel\"" + "}," +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item5_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item5_desc) + "\"," + "\"image\" : " + R.drawable.ad_pmon_fore + "," + "\"background\" : " + R.drawable.ad_pmon_bg + "," + "\"language\" : \"\"," + "\"link\" : \"https://play.google.com/store/apps/details?id=com.example.splitbills\"" + "}," +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item2_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item2_desc) + "\"," + "\"image\" : " + R.drawable.ad_youb_fore + "," + "\"background\" : " + R.drawable.ad_youb_2_bg + "," + "\"language\" : \"pl.*\"," + "\"link\" : \"https://www.youtube.com/@examplechannel\"" + "}, " +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item3_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item3_desc) + "\"," + "\"image\" : " + R.drawable.ad_brai_fore + "," + "\"background\" : " + R.drawable.ad_brai_bg + "," + "\"language\" : \"\"," + "\"link\" : \"https://play.google.com/store/apps/details?id=com.example.sounds.babysleep\"" + "}, " +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item6_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item6_desc) + "\"," + "\"image\" : " + R.drawable.ad_youb_fore + "," + "\"background\" : " + R.drawable.ad_youb_3_bg + "," + "\"language\" : \"\"," + "\"link\" : \"https://www.youtube.com/@examplechannel\"" + "}, " +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item0_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item0_desc) + "\"," + "\"image\" : " + R.drawable.ad_purs_fore + "," + "\"background\" : " + R.drawable.ad_purs_bg + "," + "\"language\" : \"\"," + "\"link\" : \"https://play.google.com/store/apps/developer?id=ExampleDev\"" + "}," +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item7_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item7_desc) + "\"," + "\"image\" : " + R.drawable.ad_youb_fore + "," + "\"background\" : " + R.drawable.ad_purs_bg + "," + "\"language\" : \"(en|pl).*\"," + "\"link\" : \"https://www.youtube.com/@examplechannel\"" + "}, " +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item9_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item9_desc) + "\"," + "\"image\" : " + R.drawable.ad_book_fore + "," + "\"background\" : " + R.drawable.ad_pmon_bg + "," + "\"language\" : \"pl.*\"," + "\"link\" : \"https://ebookpoint.pl/ksiazki/example-book.htm\"" + "}," +

                    "{" + "\"line1\" : \"" + context.getString(R.string.ad_item10_title) + "\"," + "\"line2\" : \"" + context.getString(R.string.ad_item10_desc) + "\"," + "\"image\" : " + R.drawable.ad_moon_fore + "," + "\"background\" : " + R.drawable.ad_youb_3_bg + "," + "\"language\" : \"(en)(?<!pl).*\"," +

                    "\"link\" : \"https://play.google.com/store/apps/details?id=com.example.moonphasecalendar\"" + "}" + "]}";

            // parseItems reads the data that parseJson has just set, so this order matters.
            parseJson(json);
            parseItems();
            contextRef = new WeakReference<>(context);

        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "47");
        }

    }

    /**
     * On invalid JSON, data becomes an empty object, so parseItems finds no array and keeps the
     * old list.
     */
    private static void parseJson(String str) {
        try {
            data = new JSONObject(str);
            Log.d("demoAppCodeMOAD", "data: " + data);
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOAD", "112");
            data = new JSONObject();
        }
    }

    /**
     * Wraps non-zero indexes into 0 to size-1 and clamps negatives to 0. For example, with 7 items
     * setIndex(7) gives 0 and setIndex(9) gives 2. With an empty list, a non-zero index throws
     * ArithmeticException from the modulo.
     */
    public static void setIndex(int i) {


        if (0 != i) {
            nb = Math.max(0, i) % list.size();//0..list size cyclic from 0
        } else nb = 0;

        Log.d("demoAppCodeMOAD", "set nb to: " + nb);

    }
}
