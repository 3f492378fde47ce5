/*
 * Shows tracks as rows with a title and a play/pause button. A tap on the title goes to the
 * OnAudioListener. The button drives the app-wide player through PlayerControls, and isPlaying and
 * playingId record which row should show the pause icon.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleListAdapter;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.TrackList;
import com.dalrovel.weline.player.WelinePlayer;

import java.util.List;

public class AudiosListAdapter extends SimpleListAdapter<Audio>{

	private OnAudioListener listener;

	private boolean isPlaying = false;

	/**
	 * audio_id of the track this adapter last started; -1 before any.
	 */
	private long playingId = -1;

	public AudiosListAdapter(Context c, List<Audio> data) {
		super(c, data);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_music_search, null);
			h.playBtn = (ImageButton) convertView.findViewById(R.id.item_player_play_bt);
			h.title = (TextView) convertView.findViewById(R.id.item_player_track_name);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		final Audio current = items.get(position);

		h.title.setText(current.name);
		h.title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onAudio(current);
				}
			}

		});

		// The button carries its track as a tag, and the click handler reads the track back from
		// the view.
		h.playBtn.setTag(current);
		// Only the row that matches playingId, and only while isPlaying, shows the pause icon.
		if(isPlaying && playingId == current.audio_id){
			h.playBtn.setImageResource(R.drawable.pause_mini);
		}else{
			h.playBtn.setImageResource(R.drawable.play_mini);
		}
		h.playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Audio a = (Audio) view.getTag();
				// If the player is playing anything, it is paused first. Tapping the track that
				// was playing stops there, so the button toggles. Tapping another track goes on to
				// start the new one.
				if(WelinePlayer.isPlaying()){
					PlayerControls.pause();
					isPlaying = false;
					notifyDataSetChanged();
					if(a.audio_id == playingId){
						return ;
					}
				}
				playingId = a.audio_id;
				// The tapped track is sent as a one-track playlist before play is called with its
				// id.
				TrackList tl = new TrackList(a, true);
				PlayerControls.sendPlaylist(tl);
				PlayerControls.play(a.audio_id);
				isPlaying = true;
				notifyDataSetChanged();
			}

		});

		return convertView;
	}

	private class Holder {

		ImageButton playBtn;

		TextView title;
	}

	public OnAudioListener getListener() {
		return listener;
	}

	public void setListener(OnAudioListener listener) {
		this.listener = listener;
	}

	public interface OnAudioListener{

		void onAudio(Audio audio);

	}

}
