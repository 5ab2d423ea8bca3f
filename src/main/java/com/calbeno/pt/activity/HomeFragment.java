/*
 * Shows a paged list built by scraping the site's HTML. A background task fetches and parses one
 * page at a time, and the scroll listener asks for the next page when the list reaches the bottom.
 * The URL uses the category filter first, else the list filter, else the plain page URL. With
 * neither filter set, the page is read as episode entries deduplicated by title; otherwise it is
 * read as anime entries with images, deduplicated by link. The fields loading, currentPage and
 * lastPage are shared by the scroll listener, the task and onItemsLoaded: a new page is requested
 * only while no other is loading and while pagination links show a higher page number.
 */
package com.calbeno.pt.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.HtmlSource;
import com.calbeno.MyApplication;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.pt.common.SiteUrls;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeListAdapter3;
import app.settings.AnimeItem;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    private HomeLoadTask loadTask;
    private AnimeListAdapter3 adapter;
    private ArrayList<AnimeItem> items;
    /**
     * Host activity, falling back to AppConfig's current activity when getActivity returns null in
     * onCreateView.
     */
    private Activity activity;
    /**
     * True from onCreateView or the scroll request until onItemsLoaded handles the result; the
     * scroll listener starts nothing while it is set.
     */
    private boolean loading;
    /**
     * Highest page number seen in pagination links. It only ever rises; it starts at 1, so with no
     * pagination only the first page loads.
     */
    private int lastPage = 1;
    /**
     * Page requested most recently. The scroll listener raises it before a request, and
     * onItemsLoaded lowers it when that request fails.
     */
    private int currentPage = 1;
    private String url = "";
    private RecyclerView recyclerView;

    private HomeLoadTask createLoadTask() {
        loadTask = new HomeLoadTask(this);
        return loadTask;
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * A null list means the page failed with nothing collected. Stepping currentPage back makes
     * the next scroll to the bottom ask for the same page: if page 3 fails, currentPage goes from
     * 3 to 2, then back to 3 on the next request.
     */
    private void onItemsLoaded(List<AnimeItem> itemList) {
        if (itemList == null) {
            currentPage--;
            loading = false;
            return;
        }
        if (!itemList.isEmpty()) items.addAll(itemList);
        // Footer goes off at the last known page or when a page adds 10 items or fewer after
        // deduplication. For example, 8 new items on page 2 of 7 hide it although more pages
        // remain.
        if (currentPage >= lastPage || itemList.size() <= 10) adapter.showLoadingFooter = false;
        // Attaches the adapter again only after the first page.
        if (currentPage == 1)
            AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        adapter.notifyDataSetChanged();
        loading = false;
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<HomeFragment> owner;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the scroll listener sees the
            // flag.
            owner.get().loading = true;
        }

        @Override
        protected List<AnimeItem> doInBackground(String... url) {
            List<AnimeItem> loaded = new ArrayList<>();
            AppConfig.getInstance().loadSettings(MyApplication.getAppContext(), "AnimeBrasilInfo");
            List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
            try {
                String urlloader = url[0];
                Element doc = new HtmlSource(urlloader).getDocument();
                // Each numeric link text in the pagination block can raise lastPage. For example,
                // links "1", "2", "7" and "Next" leave lastPage at 7, and the non-numeric one is
                // ignored.
                Element pageDoc = doc.getElementsByClass("paginacao").first();
                if (pageDoc != null) {
                    Elements nbuts = pageDoc.getElementsByTag("a");
                    for (Element npage : nbuts) {
                        String pagen = npage.text();
                        if (StringUtil.isNumeric(pagen)) {
                            int pagenum = Integer.parseInt(pagen);
                            if (owner.get().lastPage < pagenum) owner.get().lastPage = pagenum;
                        }
                    }
                }
                // Uses the episode layout only when both the category and list filters are empty.
                if (AppConfig.isNullOrEmpty(AppConfig.categoryFilter) && AppConfig.isNullOrEmpty(AppConfig.listFilter)) {
                    // Episode list: deduplicate by title
                    Elements items = doc.getElementsByClass("epiItem");
                    for (Element e : items) {
                        Elements alinks = e.getElementsByTag("a");
                        Element alink = alinks.first();
                        String href = alink.attr("href").trim();
                        String link = AppConfig.resolveUrl(SiteUrls.BASE_URL, href);
                        String fullName = alink.attr("title").trim();
                        // Cuts everything from the first " – " or "Episódio " onward, so "Title –
                        // Episódio 12" becomes "Title" and every episode of a show shares one
                        // title.
                        String name = fullName.replaceAll("( \u2013 |Epis\u00f3dio ).*", "");
                        AnimeItem item = new AnimeItem();
                        item.title = name;
                        // Hidden titles are matched against the cut name, not the full title.
                        if (AppConfig.isFiltered(AppConfig.hiddenTitles, name)) continue;
                        item.fullTitle = fullName;
                        item.url = link;
                        item.favorite = favorites.contains(name);
                        // Checks the rows already shown and the rows gathered from this page, so
                        // each title appears once across all pages and its first entry wins.
                        boolean isInList = false;
                        for (AnimeItem i : owner.get().items) {
                            if (i.title.contentEquals(item.title)) {
                                isInList = true;
                                break;
                            }
                        }
                        if (!isInList) {
                            boolean isLoadedAlready = false;
                            for (AnimeItem i : loaded) {
                                if (i.title.contentEquals(item.title)) {
                                    isLoadedAlready = true;
                                    break;
                                }
                            }
                            if (!isLoadedAlready) loaded.add(item);
                        }
                    }
                } else {
                    // Anime list: deduplicate by link
                    Elements items = doc.getElementsByClass("aniItem");
                    for (Element e : items) {
                        Elements alinks = e.getElementsByTag("a");
                        Elements imgs = e.getElementsByTag("img");
                        Element alink = alinks.first();
                        // An entry without a link or an image throws here; the catch below keeps
                        // the items gathered before it.
                        Element img = imgs.first();
                        String name = alink.attr("title").trim().replaceAll(" \u2013 Todo.*", "");
                        String href = alink.attr("href").trim();
                        String link = AppConfig.resolveUrl(SiteUrls.BASE_URL, href);
                        String imagePath = img.attr("src").trim();
                        String image = AppConfig.resolveUrl(SiteUrls.BASE_URL, imagePath);
                        AnimeItem item = new AnimeItem();
                        item.title = name;
                        if (AppConfig.isFiltered(AppConfig.hiddenTitles, name)) continue;
                        item.url = link;
                        item.imageUrl = image;
                        item.favorite = favorites.contains(name);
                        // Anime entries are unique by resolved URL, so two entries with the same
                        // title but different links both show.
                        boolean isInList = false;
                        for (AnimeItem ai : owner.get().items) {
                            if (ai.url.contentEquals(item.url)) {
                                isInList = true;
                                break;
                            }
                        }
                        if (!isInList) {
                            boolean isLoadedAlready = false;
                            for (AnimeItem ai : loaded) {
                                if (ai.url.contentEquals(item.url)) {
                                    isLoadedAlready = true;
                                    break;
                                }
                            }
                            if (!isLoadedAlready) loaded.add(item);
                        }
                    }
                }
            } catch (Throwable t) {
                // A failed request or parse ends the page with whatever was collected. With
                // nothing collected, null lets the page be requested again.
                t.printStackTrace();
                if (loaded.isEmpty()) return null;
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> items) {
            try {
                // If the fragment is gone, the exception is printed and the page result dropped.
                owner.get().onItemsLoaded(items);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private HomeLoadTask(HomeFragment owner) {
            this.owner = new WeakReference<>(owner);
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Sets the section title only when no filter is active. These fields are read with
        // isEmpty, so they must be non-null here.
        if (AppConfig.titleFilter.isEmpty() && AppConfig.listFilter.isEmpty() && AppConfig.extraFilter.isEmpty() && AppConfig.categoryFilter.isEmpty())
            ((Main) activity).setTitleForSection(1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_home, container, false);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        currentPage = 1;
        lastPage = 1;
        // Set before the scroll listener exists, so no scroll request can start while the first
        // page is loading.
        loading = true;

        activity = this.getActivity();
        if (activity ==  null) activity = AppConfig.getInstance().getCurrentActivity();

        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        ToolTipRelativeLayout mToolTipFrameLayout = rootView.findViewById(R.id.tooltipRelativeLayout);
        // Unlike the other list screens, this adapter gets a tooltip layout.
        adapter = new AnimeListAdapter3(activity, items, -1, mToolTipFrameLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Load the next page once the list is scrolled to the bottom
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loading) {
                        // No request at the last known page: with lastPage 7 and currentPage 7,
                        // scrolling does nothing.
                        if (lastPage > currentPage) {
                            loading = true;
                            currentPage++;
                            // English locale keeps the page number in ASCII digits whatever the
                            // device language.
                            url = String.format(new Locale("en"), SiteUrls.PAGE_URL, currentPage);
                            if (!AppConfig.isNullOrEmpty(AppConfig.categoryFilter))
                                url = String.format(new Locale("en"), SiteUrls.CATEGORY_PAGE_URL, currentPage, AppConfig.categoryFilter);
                            else if (!AppConfig.isNullOrEmpty(AppConfig.listFilter))
                                url = String.format(new Locale("en"), SiteUrls.LIST_PAGE_URL, currentPage, AppConfig.listFilter);
                            createLoadTask().executeOnExecutor(AppConfig.executor, url);
                        }
                    }
                }
            }
        });

        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerDecoration offset = new DividerDecoration(getContext(), 0);
        recyclerView.addItemDecoration(offset);
        SpacingDecoration divider = new SpacingDecoration(2);
        recyclerView.addItemDecoration(divider);

        // Same URL choice as the scroll listener, made here for page 1.
        url = String.format(new Locale("en"), SiteUrls.PAGE_URL, currentPage);
        if (!AppConfig.isNullOrEmpty(AppConfig.categoryFilter))
            url = String.format(new Locale("en"), SiteUrls.CATEGORY_PAGE_URL, currentPage, AppConfig.categoryFilter);
        else if (!AppConfig.isNullOrEmpty(AppConfig.listFilter))
            url = String.format(new Locale("en"), SiteUrls.LIST_PAGE_URL, currentPage, AppConfig.listFilter);
        createLoadTask().executeOnExecutor(AppConfig.executor, url);
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask skips onPostExecute, so a late page is not added.
        if (loadTask != null) loadTask.cancel(true);
    }
}
