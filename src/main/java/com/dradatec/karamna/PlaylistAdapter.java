/*
 * Binds a Playlist to RecyclerView rows. Each row reads its track through getItem, the playlist's
 * current index and playback state, and, when a PlaylistLoader is set, the cache state and
 * progress of the track's uri. setPlaylist and setCacheService rebind every row. A ViewHolder
 * looks up its views once, and any of them may be missing from the layout. Click and context-menu
 * events become adapter positions and go to the listeners, either of which may be null.
 */
package com.dradatec.karamna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Rows of a playlist, one per track, in a screen's row layout. A row shows the title, the
 * description, the playing state of the current track and, with a cache service, the download
 * state. A tap is handed to the ItemClickListener; a long press opens a context menu that the
 * ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int layoutResId;
    /**
     * Null until set; getItemCount is then 0 and no row is bound.
     */
    private Playlist playlist;
    /**
     * Null when rows show no download state; getStatus and the progress bar then leave the cache
     * out.
     */
    private PlaylistLoader cacheService;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int layoutResId) {
        this(context, clickListener, contextMenuListener, playlist, null, layoutResId);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, PlaylistLoader cacheService, int layoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheService = cacheService;
        this.layoutResId = layoutResId;
    }

    /**
     * Every row is rebound, since the new list may differ in size, order and current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(PlaylistLoader cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Guards against a position the playlist does not hold; the row then keeps whatever it
        // last showed.
        if (item == null) {
            return;
        }
        // An empty or null title falls back to the uri, so a track without tags still has a label.
        setText(holder.title, item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setText(holder.description, item.description);
        setText(holder.date, item.date);
        setText(holder.status, getStatus(item, position));
        if (holder.progress != null) {
            // The progress is -1 without a cache service; Math.max below keeps the bar at 0 rather
            // than a negative value.
            int progress = cacheService != null ? cacheService.getProgress(item.uri) : -1;
            boolean downloading = cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
            holder.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
            holder.progress.setProgress(Math.max(0, progress));
        }
        // This line is reached only when item is non-null, so playlist is set. Activated
        // highlights the current track in every playback state except Stopped.
        holder.itemView.setActivated(playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    /** "Playing" or "Paused" for the current track, else the download state, else nothing. */
    private String getStatus(AudioItem item, int position) {
        // Preparing shows the buffering text. Any other playback state falls through to the cache
        // state, as does every track but the current one.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playbackState) {
                case Preparing:
                    return context.getString(R.string.buffering);
                case Playing:
                    return context.getString(R.string.status_playing);
                case Paused:
                    return context.getString(R.string.status_paused);
                default:
                    break;
            }
        }
        if (cacheService != null) {
            switch (cacheService.getState(item.uri)) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    // A negative progress reads as 0%.
                    return context.getString(R.string.status_downloading_percent, Math.max(0, cacheService.getProgress(item.uri)));
                case DOWNLOADED:
                case READY:
                    return context.getString(R.string.status_downloaded);
                default:
                    break;
            }
        }
        // An empty status makes setText hide the view.
        return "";
    }

    /**
     * Skips views the layout lacks. A null or empty text sets GONE, so the row takes no space for
     * it.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView date;
        final TextView status;
        final ProgressBar progress;

        /**
         * findViewById gives null for any id the layout does not have, which is why every field is
         * checked before use.
         */
        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_item_title);
            description = (TextView) view.findViewById(R.id.list_item_description);
            date = (TextView) view.findViewById(R.id.list_item_date);
            status = (TextView) view.findViewById(R.id.list_item_status);
            progress = (ProgressBar) view.findViewById(R.id.list_item_progress);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
                // removed or rebound, and the listener receives that value as is.
                clickListener.onTrackClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
