/*
 * Dialog list of audio tracks in which each row is a PlayerMiniWidget that can play, pause or add
 * its track, and a tap on the row reports the track to pickupListener. Rows are recycled through a
 * Holder tag. Every bind resets the title, the add button, the play state and both listeners from
 * the item at that position, reading the static WelinePlayer state to choose the play or pause
 * icon.
 */
package com.dalrovel.weline.adapters.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleFilterableListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.AudioAddCallback;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.TrackList;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.widgets.PlayerMiniWidget;

import java.util.List;

public class GetAudioAdapter extends SimpleFilterableListAdapter<Audio> {
	public GetAudioAdapter(Context c, List<Audio> data) {
		super(c, data);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder h;
		// A view is inflated only when there is none to reuse; the Holder keeps the widget lookup
		// so later binds skip findViewById.
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_track, null);
			h.pmwTrack = (PlayerMiniWidget) convertView.findViewById(R.id.item_track_pmw);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

        final Audio current = items.get(position);

        h.pmwTrack.setTitle(Formatter.string(current.name));
        h.pmwTrack.showAdd(current.added == 0);
        // Shows pause only when the player is playing and its current track id equals this row's
        // id.
        h.pmwTrack.setState(
                WelinePlayer.isPlaying() &&
                WelinePlayer.getCurrentTrackId() == current.audio_id
                ? PlayerMiniWidget.STATE_PAUSE : PlayerMiniWidget.STATE_PLAY
        );
        // A press while anything plays pauses it; unless the pressed track was the one playing, a
        // one-track list of it is then sent and started, and each refresh makes every row
        // recompute its icon.
        h.pmwTrack.setListener(new PlayerMiniWidget.OnAudioListener() {
            @Override
            public void onAudioStateChanged(int newState) {
                if (WelinePlayer.isPlaying()) {
                    PlayerControls.pause();
                    notifyDataSetChanged();
                    // pressing the track that is already playing only pauses it
                    if (current.audio_id == WelinePlayer.getCurrentTrackId()) {
                        return;
                    }
                }
                TrackList tl = new TrackList(current, true);
                PlayerControls.sendPlaylist(tl);
                PlayerControls.play(current.audio_id);
                notifyDataSetChanged();
            }

            @Override
            public void onAdd() {
                API.getInstance().audio().add(current.audio_id, new AudioAddCallback(h.pmwTrack, current));
            }
        });

		// current is captured per bind, so a recycled row reports the item it now shows; with no
		// pickupListener set, a tap does nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickupListener != null) {
                    pickupListener.onItemPicked(current);
                }
            }
        });
		return convertView;

	}

	private class Holder {
		PlayerMiniWidget pmwTrack;
	}
}
