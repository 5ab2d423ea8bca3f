/*
 * Looks up each view of a list row once by id and copies the reference into every alias field, so
 * adapters written against different field names reach the same view. A lookup that finds nothing
 * leaves null in that field and in all its aliases, as happens on the loading footer. Changing a
 * view through one alias changes it for all of them.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

/**
 * Row of the anime lists (cell_anime) and of the download lists (cell_download). The adapters of the
 * sources name the same view differently, so each view is held under every name they use. On the
 * loading footer (ctx == null) none of the views exists and all fields stay null.
 */
public class AnimeViewHolder extends RecyclerView.ViewHolder {

    // Position captured at bind time.
    public int position;
    /**
     * Left at 0 by the constructor; the adapters shown set only position.
     */
    public int boundPosition;
    public int adapterPosition;

    /**
     * Holds the row surface and its swipe panels; adapters attach the panels with addDrag on each
     * bind.
     */
    public SwipeLayout swipeLayout;

    // Row surface.
    public View container;
    /**
     * Same view as container, as are the five fields after it.
     */
    public View content;
    public View contentLayout;
    public View contentView;
    public View itemContainer;
    public View itemLayout;
    public View rootView;

    public CheckBox checkBox;
    public CheckBox selectBox;

    public ImageView coverView;
    public ImageView cover;
    public ImageView coverImage;
    public ImageView imageView;
    public ImageView thumbnail;
    public ImageView thumbnailImage;
    public ImageView thumbnailView;

    public TextView titleView;
    public TextView title;
    public TextView titleText;

    // Date line.
    public TextView dateView;
    public TextView dateText;
    public TextView date;
    public TextView subtitleView;
    public TextView subtitleText;
    public TextView subtitle;
    public TextView episodeInfo;
    public TextView statusView;

    // Episode text.
    public TextView episodeView;
    public TextView episodeText;

    // Episode count of the download rows.
    public TextView episodeCount;
    public TextView episodeCountText;
    public TextView episodeCountView;
    public TextView episodesView;
    public TextView countView;

    public TextView descriptionView;
    public TextView descriptionText;
    public TextView description;
    public TextView summaryView;

    // Second text line of the download rows.
    public TextView infoView;
    public TextView info;
    public TextView infoText;

    public TextView viewsView;
    public TextView viewsText;
    public TextView views;
    public TextView viewCountText;

    public TextView noticeView;
    public TextView noticeText;
    public TextView status;

    // Shows the description tooltip.
    public View infoButton;
    public View descriptionButton;
    public View moreButton;

    // Unread/new marker.
    public ImageView unreadBadge;
    public ImageView newBadge;
    public ImageView newIndicator;
    public ImageView unreadIcon;
    public ImageView unreadIndicator;
    public ImageView readBadge;
    public ImageView badge;
    public ImageView badgeView;

    public ImageView favoriteBadge;
    public ImageView favoriteIndicator;
    public ImageView favoriteIcon;

    public ImageView followBadge;
    public ImageView followIndicator;
    public ImageView followIcon;

    // Download/play/read toggle of the download rows.
    public ImageButton actionButton;
    public ImageButton playButton;
    public ImageButton downloadButton;

    // The three views handed to AppConfig.DetailLoadTask: progress bar, progress text, size text.
    public ProgressBar progressBar;
    public ProgressBar labelView;
    public ProgressBar genresView;

    public TextView progressText;
    public TextView progressView;
    public TextView progressLabel;
    public TextView progressTextView;
    public TextView subLabelView;
    public TextView studioView;
    public TextView progressSize;

    public TextView sizeText;
    public TextView sizeView;
    public TextView speedView;
    public TextView speedText;
    public TextView statusText;
    public TextView stageView;
    public TextView detailTextView;
    public TextView progressPercent;
    public TextView ratingView;

    public AnimeViewHolder(Context ctx, View v) {
        super(v);
        // The holder's only swipe layout; on the loading footer it is null.
        swipeLayout = v.findViewById(R.id.swipeLayout);

        // The contentLayout view; setting a background or alpha through any of the seven fields
        // changes this one view.
        container = v.findViewById(R.id.contentLayout);
        content = container;
        contentLayout = container;
        contentView = container;
        itemContainer = container;
        itemLayout = container;
        rootView = container;

        checkBox = v.findViewById(R.id.checkBox);
        selectBox = checkBox;

        // One ImageView behind seven names; a cover set through any of them shows in the same
        // place.
        coverView = v.findViewById(R.id.coverView);
        cover = coverView;
        coverImage = coverView;
        imageView = coverView;
        thumbnail = coverView;
        thumbnailImage = coverView;
        thumbnailView = coverView;

        titleView = v.findViewById(R.id.titleView);
        title = titleView;
        titleText = titleView;

        // Eight names for one view, including subtitle, episodeInfo and statusView, so text
        // written through any of them replaces the date.
        dateView = v.findViewById(R.id.dateView);
        dateText = dateView;
        date = dateView;
        subtitleView = dateView;
        subtitleText = dateView;
        subtitle = dateView;
        episodeInfo = dateView;
        statusView = dateView;

        // Five names for the episodeCount view; it is a different view from episodeView below.
        episodeCount = v.findViewById(R.id.episodeCount);
        episodeCountText = episodeCount;
        episodeCountView = episodeCount;
        episodesView = episodeCount;
        countView = episodeCount;

        episodeView = v.findViewById(R.id.episodeView);
        episodeText = episodeView;

        // Four names for the description; summaryView is the same view.
        descriptionView = v.findViewById(R.id.descriptionView);
        descriptionText = descriptionView;
        description = descriptionView;
        summaryView = descriptionView;

        infoView = v.findViewById(R.id.infoView);
        info = infoView;
        infoText = infoView;

        viewsView = v.findViewById(R.id.viewsView);
        viewsText = viewsView;
        views = viewsView;
        viewCountText = viewsView;

        // status is noticeView, a different view from statusView (the date) and statusText (the
        // size text).
        noticeView = v.findViewById(R.id.noticeView);
        noticeText = noticeView;
        status = noticeView;

        infoButton = v.findViewById(R.id.infoButton);
        descriptionButton = infoButton;
        moreButton = infoButton;

        // Read from the newIndicator id; readBadge and badge are the same view despite their
        // names.
        unreadBadge = v.findViewById(R.id.newIndicator);
        newBadge = unreadBadge;
        newIndicator = unreadBadge;
        unreadIcon = unreadBadge;
        unreadIndicator = unreadBadge;
        readBadge = unreadBadge;
        badge = unreadBadge;
        badgeView = unreadBadge;

        // favoriteBadge, favoriteIndicator and favoriteIcon are one view, read from the
        // favoriteIndicator id.
        favoriteBadge = v.findViewById(R.id.favoriteIndicator);
        favoriteIndicator = favoriteBadge;
        favoriteIcon = favoriteBadge;

        followBadge = v.findViewById(R.id.followIndicator);
        followIndicator = followBadge;
        followIcon = followBadge;

        // Read from the playButton id; the download button is the same view.
        actionButton = v.findViewById(R.id.playButton);
        playButton = actionButton;
        downloadButton = actionButton;

        // labelView and genresView are ProgressBar fields despite their names, both the same
        // progress bar.
        progressBar = v.findViewById(R.id.progressBar);
        labelView = progressBar;
        genresView = progressBar;

        // Seven names for the progress text, including studioView and subLabelView.
        progressText = v.findViewById(R.id.progressText);
        progressView = progressText;
        progressLabel = progressText;
        progressTextView = progressText;
        subLabelView = progressText;
        studioView = progressText;
        progressSize = progressText;

        // Nine names for the size text, including speedView, ratingView and progressPercent; text
        // set through one replaces text set through another.
        sizeText = v.findViewById(R.id.sizeText);
        sizeView = sizeText;
        speedView = sizeText;
        speedText = sizeText;
        statusText = sizeText;
        stageView = sizeText;
        detailTextView = sizeText;
        progressPercent = sizeText;
        ratingView = sizeText;
    }
}
