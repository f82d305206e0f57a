/*
 * Routes deep links to app screens. An intent counts as navigation when its action is "navigation"
 * or its data URI uses the "obretro" scheme. The URI comes from the "uri" extra if present, else
 * from the intent data. Its host selects a Task by identifier and its path segments become the
 * arguments. Task.execute checks the argument count and that each argument is a non-negative int
 * before work opens the screen on MainActivity. Unknown hosts resolve to the Null task, which does
 * nothing.
 */
package net.obretro.application.nav;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

import net.obretro.api.model.Member;
import net.obretro.api.model.Video;
import net.obretro.application.MainActivity;
import net.obretro.application.fragment.CategoryFragment;
import net.obretro.application.fragment.CollectionDetailsFragment;
import net.obretro.application.fragment.MemberInfoFragment;
import net.obretro.application.fragment.MenuFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

public class Navigation
{
    public static final String ACTION_NAVIGATION = "navigation";
    public static final String EXTRA_NAVIGATION_URI = "uri";
    private static final String TAG = Navigation.class.getSimpleName();

    public static boolean isNavigationIntent(Intent intent)
    {
        boolean isNavigationIntent = false;
        if(intent != null)
        {
            String action = intent.getAction();
            Uri uri = intent.getData();

            isNavigationIntent = (ACTION_NAVIGATION.equals(action) || (uri != null && "obretro".equals(uri.getScheme())));
        }
        return isNavigationIntent;
    }

    public static void handleUrl(MainActivity activity, String url)
    {
        if(LangUtils.isNotEmpty(url))
        {
            Uri uri = Uri.parse(url);
            Task.of(uri.getHost()).execute(activity, uri.getPathSegments());
        }
    }

    public static void handleIntent(MainActivity activity, Intent intent)
    {
        if(isNavigationIntent(intent))
        {
            Bundle extras = intent.getExtras();
            String uriString = extras == null ? null : extras.getString(EXTRA_NAVIGATION_URI);

            // The "uri" extra takes precedence over the intent data when both are present.
            Uri uri = (uriString != null) ? Uri.parse(uriString) : intent.getData();
            if (uri != null)
            {
                Task.of(uri.getHost()).execute(activity, uri.getPathSegments());
            }
        }
    }

    /**
     * Each constant pairs the identifier matched against the URI host with the minimum number of
     * path arguments it needs.
     */
    public enum Task
    {
        VideoTask(1,"video")
                {
                    @Override
                    void work(MainActivity activity, List<String> args)
                    {
                        // Only the last segment is used, so "video/7/42" opens video 42.
                        int videoId = LangUtils.asInt(LangUtils.last(args),-1);
                        // The Video carries only the id and an empty title; the fragment gets
                        // nothing else from the link.
                        activity.showDetails(VideoInfoFragment.newInstance(activity,new Video(videoId,"")));
                    }
                },
        Collection(1,"collection")
                {
                    @Override
                    void work(MainActivity activity, List<String> args)
                    {
                        int collectionId = LangUtils.asInt(LangUtils.last(args),-1);
                        activity.showDetails(CollectionDetailsFragment.newInstance(activity, collectionId, ""));
                    }
                },
        Actor(1,"actor")
                {
                    @Override
                    void work(MainActivity activity, List<String> args)
                    {
                        int actorId = LangUtils.asInt(LangUtils.last(args),-1);
                        activity.showDetails(MemberInfoFragment.newInstance(activity, new Member(actorId)));
                    }
                },
        /**
         * Takes no arguments; note its identifier is "premieres".
         */
        Premiers("premieres")
                {
                    @Override
                    void work(MainActivity activity, List<String> args)
                    {
                        activity.showDetails(MenuFragment.PREMIERES);
                    }
                },
        Subscriptions("subscriptions")
                {
                    @Override
                    void work(MainActivity activity, List<String> args)
                    {
                        activity.showDetails(MenuFragment.OBRETRO_PLUS);
                    }
                },
        Category(1,"category")
                {
                    @Override
                    void work(MainActivity activity, List<String> args)
                    {
                        int categoryId = LangUtils.asInt(LangUtils.last(args),-1);
                        Bundle categoryArgs = new Bundle();
                        categoryArgs.putInt("category_id",categoryId);

                        // The id reaches CategoryFragment as the "category_id" argument of a
                        // Fragment.instantiate call.
                        activity.showDetails(Fragment.instantiate(activity,CategoryFragment.class.getName(),categoryArgs));
                    }
                },
        /**
         * Empty identifier and zero arguments; of returns it for any unrecognized or null type.
         */
        Null()
                {
                    @Override
                    void work(MainActivity activity, List<String> args)
                    {

                    }
                };

        private Task()
        {
            this("");
        }

        private Task(String identifier)
        {
            this(0,identifier);
        }

        /**
         * argsCount is a minimum, checked with >= in execute, not an exact count.
         */
        private Task(int argsCount, String identifier)
        {
            this.argsCount = argsCount;
            this.identifier = identifier;
        }

        private final int argsCount;
        private final String identifier;

        public void execute(MainActivity activity, List<String> args)
        {
            // A null activity makes the call a silent no-op.
            if(activity != null)
            {
                if(args.size() >= argsCount)
                {
                    // Every segment must parse as an int of at least 0, so even zero-argument
                    // tasks reject a link like "premieres/x".
                    for(String arg : args)
                    {
                        if(LangUtils.asInt(arg, -1) < 0)
                        {
                            Ln.e(TAG, "Wrong arguments type");
                            return;
                        }
                    }
                    work(activity,args);
                }
                else
                {
                    Ln.e(TAG,"Wrong number of arguments. Expect %s args, found %s",argsCount,args.size());
                }
            }

        }

        abstract void work(MainActivity activity, List<String> args);

        /**
         * Linear search over all constants; a null type never equals an identifier and falls
         * through to Null.
         */
        public static Task of(String type)
        {
            for(Task task : values())
            {
                if(task.identifier.equals(type))
                {
                    return task;
                }
            }
            Ln.e(TAG,"Could not find task for type '%s'",type);
            return Null;
        }
    }
}
