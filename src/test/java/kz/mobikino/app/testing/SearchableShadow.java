/*
 * Finds an activity's searchable configuration the way the system does. It reads the activity's
 * meta-data through the package manager, then hands the XML to SearchableInfo's own parser. An
 * unknown activity, or one without that meta-data, gives null.
 */
package kz.mobikino.app.testing;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Robolectric's SearchManager knows no searchable activities; on a device the system reads an
 * activity's "android.app.searchable" meta-data, as this does, so a SearchView gets its
 * suggestions and launches the search and suggestion intents.
 */
@Implements(SearchManager.class)
public class SearchableShadow {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_META_DATA is required: without it the returned info carries no meta-data, and
            // loadXmlMetaData would find nothing.
            ActivityInfo info = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
            XmlResourceParser xml = info.loadXmlMetaData(packageManager, "android.app.searchable");
            if (xml == null) {
                return null;
            }
            // getActivityMetaData is not public API, so it is called by reflection, with the
            // application's context, the opened parser and the component.
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, component));
        } catch (PackageManager.NameNotFoundException e) {
            // An unregistered component counts as not searchable, the same as one with no
            // meta-data.
            return null;
        }
    }
}
