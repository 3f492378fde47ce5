/*
 * Shows a name-sorted list of audio tracks, highlights the one playing, and offers add and delete
 * actions on each row. The list is sorted again after construction and after every addItems or
 * setItems, so positions always follow name order. highlightItem and clearHighlight store
 * currentItemId and redraw, and getView colours and marks the row whose audio_id matches it.
 * isCached sends deletes to PlayerCache instead of the server and hides the add button, and
 * isSearch turns off the long-press delete.
 */
package com.dalrovel.weline.adapters.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleListAdapter;
import com.dalrovel.weline.logic.listeners.AudioListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.AudioAddCallback;
import com.dalrovel.weline.net.callbacks.RetrofitEmptyCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.player.ItemHighlighter;
import com.dalrovel.weline.player.PlayerCache;
import com.dalrovel.weline.tools.Formatter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.client.Response;

public class PlayerAdapter extends SimpleListAdapter<Audio> implements ItemHighlighter{

	private class Holder{

		TextView tvTitle;

		TextView tvTime;

		ImageView ivPlaying;

		ImageButton ibAdd;
	}

	/**
	 * Holds the audio_id of the highlighted track; -1 means none, and clearHighlight puts it back
	 * to -1.
	 */
	private int currentItemId = -1;

	private AudioListener listener;

	/**
	 * When true, the tracks come from the local PlayerCache, so the add button is hidden and
	 * deletes skip the server.
	 */
	private boolean isCached = false;

	private boolean isSearch = false;

	public PlayerAdapter(Context c, List<Audio> data, AudioListener listener, boolean isCached, boolean isSearch) {
		super(c, data);
		this.listener = listener;
        this.isCached = isCached;
        this.isSearch = isSearch;
        sort();
	}

	/**
	 * Sorts items in place by name with String.compareTo, which is case-sensitive, so "Zed" sorts
	 * before "abc".
	 */
	private void sort(){
		Collections.sort(items, new Comparator<Audio>() {

			@Override
			public int compare(Audio audio1, Audio audio2) {
				// Tracks with an empty or null name sort first, and a null name never reaches
				// compareTo.
				return TextUtils.isEmpty(audio1.name) ? (TextUtils.isEmpty(audio2.name) ? 0 : -1)
						: TextUtils.isEmpty(audio2.name) ? 1 : audio1.name.compareTo(audio2.name);
			}

		});
	}

	@Override
	public void addItems(List<Audio> list) {
		super.addItems(list);
		sort();
	}

	@Override
	public void setItems(List<Audio> list) {
		super.setItems(list);
		sort();
	}

	@Override
	public long getItemId(int i) {
		// A null list or an out-of-range position gives 0 instead of throwing.
		return items != null && i >= 0 && i < items.size() ? items.get(i).audio_id : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_player_track, null);
			h.ibAdd = (ImageButton) convertView.findViewById(R.id.item_player_add_bt);
			h.ivPlaying = (ImageView) convertView.findViewById(R.id.item_player_is_playing);
			h.tvTitle = (TextView) convertView.findViewById(R.id.item_player_track_name);
			h.tvTime = (TextView) convertView.findViewById(R.id.item_player_track_time);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		final Audio current = items.get(position);
		h.tvTitle.setText(Formatter.string(current.name));
		// For example, with currentItemId 42 only the row whose audio_id is 42 turns blue and
		// shows the playing icon, and every other row is reset to white with the icon hidden.
		h.tvTitle.setTextColor(context.getResources().getColor(current.audio_id == currentItemId ? R.color.blue : R.color.white));
		h.tvTime.setText(Formatter.getStringTime(current.getIntDuration()));
		h.ivPlaying.setVisibility(current.audio_id == currentItemId ? View.VISIBLE : View.GONE);

		// The add button shows only for tracks not marked added (added != 1) outside cached mode;
		// the else branch hides it so a recycled row does not keep it.
		if (current.added != 1 && !isCached) {
			h.ibAdd.setVisibility(View.VISIBLE);
			// The listener is replaced on every bind, so it always adds the track this row now
			// shows.
			h.ibAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					API.getInstance().audio().add(current.audio_id, new AudioAddCallback(null, current) {
						@Override
						public void onSuccess(SimpleResponse data, Response response) {
							super.onSuccess(data, response);
							// The tapped button is hidden once the server confirms, and
							// AudioAddCallback's own success handling runs first through super.
							if (view != null) view.setVisibility(View.GONE);
						}
					});
				}

			});
		} else {
			h.ibAdd.setVisibility(View.GONE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the track that is already highlighted does nothing.
				if (listener != null && current.audio_id != currentItemId) {
					listener.onAudio(current);
				}
			}

		});
		// In search lists no long-press handler is set, so the delete dialog cannot be opened from
		// a search result.
		convertView.setOnLongClickListener(isSearch ? null : new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// position and audio_id are captured when the row is bound and are used later when
				// the dialog is confirmed.
				showDeleteDialog(position, current.audio_id);
				return true;
			}

		});
		return convertView;
	}

	/**
	 * Asks for confirmation first. On yes, in cached mode the row is dropped only if
	 * PlayerCache.remove returns true; otherwise the server is asked to remove the track and the
	 * row is dropped only in the success callback. On no, the dialog is cancelled and nothing
	 * changes.
	 */
	private void showDeleteDialog(final int pos, final int trackId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name)
		.setMessage(R.string.remove_track)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (isCached) {
					if (PlayerCache.getInstance(context).remove(trackId)) {
						remove(pos);
					}
				} else {
					API.getInstance().audio().remove(trackId, new RetrofitEmptyCallback<SimpleResponse>() {
	
						@Override
						public void onSuccess(SimpleResponse data, Response response) {
							super.onSuccess(data, response);
							remove(pos);
						}
	
					});
				}
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		builder.create().show();
	}

	public int getFirstId() {
		// Returns the first track's audio_id in name order, or -1 for a null or empty list.
		return items != null && items.size() > 0 ? items.get(0).audio_id : -1;
	}

	@Override
	public void highlightItem(int itemId) {
		currentItemId = itemId;
        // Redraws so getView can recolour the old and new highlighted rows.
        notifyDataSetChanged();
	}

	@Override
	public void clearHighlight() {
		currentItemId = -1;
		notifyDataSetChanged();
	}

}
