/*
 * Builds the default feed configuration for six military departments, keyed by the int constants
 * on USMilitaryNews. makeDefaultDepartment is the entry point: it fills a Department with image
 * resource ids from the lookup methods below, takes its names from string resources through the
 * given Context, and fills its source list by calling the one per-department method that matches
 * the constant. Each of those methods clears the list it is given and appends a fixed, ordered set
 * of Source entries. The remaining lookups map the same six constants to drawable ids or
 * preference keys, with a sentinel for any other value. Everything is static and no state is
 * shared between calls.
 */
package com.solsavia.militarynewsfeed;

import android.content.Context;

import com.solsavia.militarynewsfeed.rss.Department;
import com.solsavia.militarynewsfeed.rss.Source;

import java.util.ArrayList;

public class Utils {

    public static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns a fully populated Department for one of the six department constants, or null for
     * any other int. The Context is used only to resolve the full and short names from string
     * resources. For example, passing USMilitaryNews.NAVY gives the navy names, the navy colored
     * logo, banner and seal, and the five navy sources in insertion order.
     */
    public static Department makeDefaultDepartment ( int departmentChoice, Context context ) {

        Department department = new Department();

        department.intDepartment = departmentChoice;

        // The three image lookups run before the switch, so for an unknown choice they each yield
        // -1. That object is then discarded by the default branch, and no caller ever sees those
        // values.
        department.departmentLogo = getColoredDepartmentLogo( departmentChoice );

        department.departmentBanner = getDepartmentBanner( departmentChoice );

        department.departmentSeal = getDepartmentSeal( departmentChoice );

        // A new list is made on every call, so no two Department objects returned here share a
        // sources list.
        ArrayList<Source> sources = new ArrayList<Source>();

        // Java requires each case label to be a distinct compile-time constant, so the
        // USMilitaryNews department values must stay static final ints with different values.
        switch( departmentChoice){
            case USMilitaryNews.ARMY:
                department.fullName = context.getString( R.string.us_army );
                department.shortName = context.getString(R.string.army );
                getArmyDefaultSources( sources );
                break;
            case USMilitaryNews.NAVY:
                department.fullName = context.getString( R.string.us_navy );
                department.shortName = context.getString(R.string.navy );
                getNavyDefaultSources( sources );
                break;
            case USMilitaryNews.AIR_FORCE:
                department.fullName = context.getString( R.string.us_air_force );
                department.shortName = context.getString(R.string.air_force );
                getAirForceDefaultSources( sources );
                break;
            case USMilitaryNews.MARINES:
                department.fullName = context.getString( R.string.us_marine_corps );
                department.shortName = context.getString(R.string.marines );
                getMarinesDefaultSources( sources );
                break;
            case USMilitaryNews.DOD:
                department.fullName = context.getString( R.string.us_dod );
                department.shortName = context.getString(R.string.dod );
                getDodDefaultSources( sources );
                break;
            case USMilitaryNews.COAST_GUARD:
                department.fullName = context.getString( R.string.us_coast_guard );
                department.shortName = context.getString(R.string.uscg );
                getCoastGuardDefaultSources( sources );
                break;
            // Returns without setting names or sources, so callers must handle a null Department
            // for any value outside the six cases.
            default:
                return null;
        }

        // Assigned only after a matching case has filled the list, so every non-null result has a
        // non-empty sources list.
        department.sources = sources;

        return department;
    }

    /**
     * Replaces the list contents with five army sources: Google News first, then three parse type
     * -1 feeds and a YouTube feed, with the last -1 feed after the YouTube one. The list is
     * modified in place and nothing is returned.
     */
    public static void getArmyDefaultSources ( ArrayList<Source> sources ) {

        // Clearing first makes the method replace rather than append, so calling it twice on the
        // same list still leaves exactly five entries.
        sources.clear();

        Source server0 = new Source();

        // Every department list starts with a Google News entry of parse type GOOGLE_NEWS. Only
        // the search terms in its query string differ between departments.
        server0.setParseType( USMilitaryNews.GOOGLE_NEWS )
                .setName( "Google News" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://news.google.com/news?" +
                        "pz=1&cf=all&ned=us&hl=en&q=us+army&cf=all&output=rss");

        sources.add( server0 );

        Source server4 = new Source();

        // This pattern differs from every other source in the class. It has no weekday and no zone
        // field, and its fields are separated by spaces, not commas or colons, so it only matches
        // dates written in that layout.
        server4.setParseType( -1 )
                .setName( "Army Mill" )
                .setDateParser( "yyyy MM dd HH:mm:ss" )
                .setLink("http://www.army.mil/rss/2/");

        sources.add( server4 );

        Source server5 = new Source();

        server5.setParseType( -1 )
                .setName( "Army Times" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.armytimes.com/rss_news.php");

        sources.add( server5 );

        Source server6 = new Source();

        // The YouTube entries use the YOUTUBE parse type, and their feeds differ only by the
        // channel name in the path.
        server6.setParseType( USMilitaryNews.YOUTUBE )
                .setName( "Youtube" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://gdata.youtube.com/feeds/api/users/soldiersmediacenter/uploads?orderby=updated");

        sources.add( server6 );


        Source server8 = new Source();

        server8.setParseType( -1 )
                .setName( "Army Live" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://armylive.dodlive.mil/index.php/feed/");

        sources.add( server8 );
    }

    /**
     * Replaces the list contents with five navy sources, in the same shape as the army list:
     * Google News, two parse type -1 feeds, YouTube, then one more -1 feed.
     */
    public static void getNavyDefaultSources(  ArrayList<Source> sources ){

        sources.clear();

        Source server0 = new Source();

        server0.setParseType( USMilitaryNews.GOOGLE_NEWS )
                .setName( "Google News" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://news.google.com/news?" +
                    "pz=1&cf=all&ned=us&hl=en&q=us+navy&cf=all&output=rss");

        sources.add( server0 );

        Source server1 = new Source();


        // Parse type -1 is used for every feed that is neither the Google News search nor the
        // YouTube uploads.
        server1.setParseType( -1 )
                .setName( "Navy.mill" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.navy.mil/xml/tops.xml");

        sources.add( server1 );

        Source server4 = new Source();

        server4.setParseType( -1 )
                .setName( "Navy Times" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.navytimes.com/rss_news.php");

        sources.add( server4 );

        Source server6 = new Source();

        server6.setParseType( USMilitaryNews.YOUTUBE )
                .setName( "Youtube" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://gdata.youtube.com/feeds/api/users/UnitedStatesNavy/uploads?orderby=updated");

        sources.add( server6 );

        Source server8 = new Source();

        server8.setParseType( -1 )
                .setName( "Navy Live" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://navylive.dodlive.mil/index.php/feed/");

        sources.add( server8 );
    }

    /**
     * Replaces the list contents with six air force sources. Three of them point at the same
     * endpoint and differ only in the Category query value.
     */
    public static void getAirForceDefaultSources( ArrayList<Source> sources ) {

        sources.clear();

        Source server0 = new Source();

        server0.setParseType( USMilitaryNews.GOOGLE_NEWS )
                .setName( "Google News" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://news.google.com/news?" +
                    "pz=1&cf=all&ned=us&hl=en&q=us+air+force&output=rss");

        sources.add( server0 );

        Source server1 = new Source();

        server1.setParseType( -1 )
                .setName( "AF.mill" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.af.mil/DesktopModules/ArticleCS/RSS.ashx?max=20&ContentType=1&Site=1&Category=755");

        sources.add( server1 );

        Source server2 = new Source();

        // Same endpoint as the previous entry, with a different Category number, so it yields a
        // separate feed under its own display name.
        server2.setParseType( -1 )
                .setName( "Mission/Training" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.af.mil/DesktopModules/ArticleCS/RSS.ashx?max=20&ContentType=1&Site=1&Category=744");

        sources.add( server2 );

        Source server5 = new Source();

        server5.setParseType( -1 )
                .setName( "Technology" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.af.mil/DesktopModules/ArticleCS/RSS.ashx?max=20&ContentType=1&Site=1&Category=748");

        sources.add( server5 );

        Source server6 = new Source();

        server6.setParseType( USMilitaryNews.YOUTUBE )
                .setName( "Youtube" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://gdata.youtube.com/feeds/api/users/afbluetube/uploads?orderby=updated");

        sources.add( server6 );

        Source server8 = new Source();

        server8.setParseType( -1 )
                .setName( "Air Force Live" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://airforcelive.dodlive.mil/index.php/feed/");

        sources.add( server8 );
    }

    /**
     * Replaces the list contents with eight marine sources, the longest list here. Two press-style
     * feeds share an endpoint and differ only in their portalid and moduleid values.
     */
    public static void getMarinesDefaultSources ( ArrayList<Source> sources ) {

        sources.clear();

        Source server0 = new Source();

        server0.setParseType( USMilitaryNews.GOOGLE_NEWS )
                .setName( "Google News" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://news.google.com/news?pz=1&cf=all" +
                        "&ned=us&hl=en&q=us+marine+corps&cf=all&output=rss");

        sources.add( server0 );

        Source server1 = new Source();

        server1.setParseType( -1 )
                .setName( "Marines.mill" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.marines.mil/DesktopModules/DigArticle/RSS.ashx?portalid=1&moduleid=547&AllMarines=1");

        sources.add( server1 );

        Source server2 = new Source();

        // This same link also appears in the DOD list. Each method builds its own Source object,
        // so the two entries are independent.
        server2.setParseType( -1 )
                .setName( "Military Timess" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.militarytimes.com/rss_news.php");

        sources.add( server2 );

        Source server3 = new Source();

        server3.setParseType( USMilitaryNews.YOUTUBE )
                .setName( "Youtube" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://gdata.youtube.com/feeds/api/users/marines/uploads?orderby=updated");

        sources.add( server3 );

        Source server4 = new Source();

        server4.setParseType( -1 )
                .setName( "Press Releases" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.marines.mil/DesktopModules/DigArticle/RSS.ashx?portalid=59&moduleid=6974");

        sources.add( server4 );

        Source server5 = new Source();

        server5.setParseType( -1 )
                .setName( "MarinesTV Video" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.dvidshub.net/rss/unit/637#");

        // The trailing fragment on this link is kept as written, because the string is stored
        // unchanged by setLink.
        sources.add( server5 );

        Source server6 = new Source();

        server6.setParseType( -1 )
                .setName( "ALMARS" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.marines.mil/DesktopModules/DigArticle/RSS.ashx?portalid=59&moduleid=27141");

        sources.add( server6 );
        Source server7 = new Source();


        server7.setParseType( -1 )
                .setName( "Marines Blog" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://marines.dodlive.mil/feed/");

        sources.add( server7 );
    }

    /**
     * Replaces the list contents with five defense department sources: Google News, two parse type
     * -1 feeds, YouTube, then one more -1 feed.
     */
    public static void getDodDefaultSources ( ArrayList<Source> sources ) {

        sources.clear();

        Source server0 = new Source();

        server0.setParseType( USMilitaryNews.GOOGLE_NEWS )
                .setName( "Google News" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://news.google.com/news?" +
                    "pz=1&cf=all&ned=us&hl=en&q=department+of+defense&cf=all&output=rss");

        sources.add( server0 );

        Source server1 = new Source();

        server1.setParseType( -1 )
                .setName( "Dept. Of Defence" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.defense.gov/news/rss_releases2.xml");

        sources.add( server1 );

        Source server2 = new Source();

        server2.setParseType( -1 )
                .setName( "Military Timess" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.militarytimes.com/rss_news.php");

        sources.add( server2 );

        Source server3 = new Source();


        server3.setParseType( USMilitaryNews.YOUTUBE )
                .setName( "Youtube" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://gdata.youtube.com/feeds/api/users/thepentagonchannel/uploads?orderby=updated");

        sources.add( server3 );

        Source server4 = new Source();

        server4.setParseType( -1 )
                .setName( "DOD Live" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://www.dodlive.mil/index.php/feed/");

        sources.add( server4 );
    }

    /**
     * Replaces the list contents with three coast guard sources, the shortest list: Google News,
     * one parse type -1 feed, and YouTube.
     */
    public static void getCoastGuardDefaultSources( ArrayList<Source> sources ) {

        sources.clear();

        Source server0 = new Source();

        server0.setParseType( USMilitaryNews.GOOGLE_NEWS )
                .setName( "Google News" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://news.google.com/news?" +
                    "pz=1&cf=all&ned=us&hl=en&q=us+coast+guard&cf=all&output=rss");

        sources.add( server0 );

        Source server1 = new Source();

        server1.setParseType( -1 )
                .setName( "Compass" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://coastguard.dodlive.mil/index.php/feed/");

        sources.add( server1 );

        Source server2 = new Source();

        server2.setParseType( USMilitaryNews.YOUTUBE )
                .setName( "Youtube" )
                .setDateParser( "EEE, dd MMM yyyy HH:mm:ss Z" )
                .setLink("http://gdata.youtube.com/feeds/api/users/USCGImagery/uploads?orderby=updated");

        sources.add( server2 );

    }

    /**
     * Maps a department constant to its grey logo drawable id, or returns -1 for any other value.
     * makeDefaultDepartment does not call it; it uses the colored variant instead.
     */
    public static int getGreyDepartmentLogo( int department ) {

        int image;
        switch ( department ) {
            case USMilitaryNews.ARMY:
                image = R.drawable.army_logo_grey;
                break;
            case USMilitaryNews.NAVY:
                image = R.drawable.navy_logo_grey;
                break;
            case USMilitaryNews.AIR_FORCE:
                image = R.drawable.af_logo_grey;
                break;
            case USMilitaryNews.MARINES:
                image = R.drawable.marines_logo_grey;
                break;
            case USMilitaryNews.DOD:
                image = R.drawable.dod_logo_grey;
                break;
            case USMilitaryNews.COAST_GUARD:
                image = R.drawable.coast_guard_logo_grey;
                break;
            // Returning -1 lets a caller recognise an unmatched department by comparing the result
            // with -1. All four image lookups use this same sentinel.
            default:
                image = -1;
        }

        return image;
    }

    /**
     * Maps a department constant to its colored logo drawable id, or -1 for any other value. This
     * is the logo that makeDefaultDepartment stores on a Department.
     */
    public static int getColoredDepartmentLogo( int department ) {

        int image;
        switch ( department ) {
            case USMilitaryNews.ARMY:
                image = R.drawable.army_logo_color;
                break;
            case USMilitaryNews.NAVY:
                image = R.drawable.navy_logo_color;
                break;
            case USMilitaryNews.AIR_FORCE:
                image = R.drawable.af_logo_color;
                break;
            case USMilitaryNews.MARINES:
                image = R.drawable.marines_logo_color;
                break;
            case USMilitaryNews.DOD:
                image = R.drawable.dod_logo_color;
                break;
            case USMilitaryNews.COAST_GUARD:
                image = R.drawable.coast_guard_logo_color;
                break;
            default:
                image = -1;
        }

        return image;
    }

    /**
     * Maps a department constant to its seal drawable id, or -1 for any other value. It covers the
     * same six constants, in the same order, as the logo lookups.
     */
    public static int getDepartmentSeal( int department ) {

        int image;
        switch ( department ) {
            case USMilitaryNews.ARMY:
                image = R.drawable.army_seal;
                break;
            case USMilitaryNews.NAVY:
                image = R.drawable.navy_seal;
                break;
            case USMilitaryNews.AIR_FORCE:
                image = R.drawable.air_force_seal;
                break;
            case USMilitaryNews.MARINES:
                image = R.drawable.marine_seal;
                break;
            case USMilitaryNews.DOD:
                image = R.drawable.dod_seal;
                break;
            case USMilitaryNews.COAST_GUARD:
                image = R.drawable.coast_guard_seal;
                break;
            default:
                image = -1;
        }

        return image;
    }

    /**
     * Maps a department constant to its banner drawable id, or -1 for any other value.
     * makeDefaultDepartment calls it to set departmentBanner.
     */
    public static int getDepartmentBanner( int department ) {

        int image;
        switch ( department ) {
            case USMilitaryNews.ARMY:
                image = R.drawable.army_banner;
                break;
            case USMilitaryNews.NAVY:
                image = R.drawable.navy_banner;
                break;
            case USMilitaryNews.AIR_FORCE:
                image = R.drawable.air_force_banner;
                break;
            case USMilitaryNews.MARINES:
                image = R.drawable.marine_banner;
                break;
            case USMilitaryNews.DOD:
                image = R.drawable.dod_banner;
                break;
            case USMilitaryNews.COAST_GUARD:
                image = R.drawable.coast_guard_banner;
                break;
            default:
                image = -1;
        }

        return image;
    }

    /**
     * Maps a department constant to a preference key name, one per department, each ending in
     * _index. This gives each department its own stored value.
     */
    public static String getSourcePrefForDepartment( int department ) {

        String sourcePref;
        switch ( department ) {
            case USMilitaryNews.ARMY:
                sourcePref = "army_index";
                break;
            case USMilitaryNews.NAVY:
                sourcePref = "navy_index";
                break;
            case USMilitaryNews.AIR_FORCE:
                sourcePref = "air_force_index";
                break;
            case USMilitaryNews.MARINES:
                sourcePref = "marine_index";
                break;
            case USMilitaryNews.DOD:
                sourcePref = "dod_index";
                break;
            case USMilitaryNews.COAST_GUARD:
                sourcePref = "coast_guard_index";
                break;
            default:
                // Any value outside the six constants yields an empty string instead of null, so
                // callers get a non-null key even for an unmatched department.
                sourcePref = "";
        }

        return sourcePref;
    }
}
