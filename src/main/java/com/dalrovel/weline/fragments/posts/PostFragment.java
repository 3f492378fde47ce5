/*
 * Shows one post with its comments in a pull-to-refresh list, and lets the user comment with text,
 * an image or audio, play the post's audio, and subscribe to or delete the post. Data flows from
 * load(), which fetches the post by id; its callback redraws the header in setPostInfo() and then
 * loadContent() fetches the first page of comments and the subscription state. Two post fields are
 * kept: post holds the latest server copy, while listPost is the object handed to newInstance,
 * kept in step through copyVals() so whoever holds that object sees the new counts. offset counts
 * the comments shown so far and drives paging and the load-more button. Player broadcasts and
 * keyboard changes are handled only between onResume and onPause.
 */
package com.dalrovel.weline.fragments.posts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.posts.CommentsListAdapter;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.dialogs.BasePickupDialog;
import com.dalrovel.weline.dialogs.GetAudioDialog;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.AudioAddCallback;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Comment;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.posts.PostAddCommentResponse;
import com.dalrovel.weline.net.model.posts.PostGetCommentsResponse;
import com.dalrovel.weline.net.model.posts.PostGetResponse;
import com.dalrovel.weline.net.model.posts.PostSubscribeStatusResponse;
import com.dalrovel.weline.net.tasks.ProgressUploadTask;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.TrackList;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.KeyboardMgr;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PhotoMgr;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.RoundedTransformation;
import com.dalrovel.weline.tools.SDUtils;
import com.dalrovel.weline.tools.SendButtonHighlighter;
import com.dalrovel.weline.tools.Tags;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.AttachesWidget;
import com.dalrovel.weline.widgets.LikesWidget;
import com.dalrovel.weline.widgets.PlayerMiniWidget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

import retrofit.client.Response;

public class PostFragment extends BaseFragment
        implements View.OnClickListener, AttachesWidget.OnAttachesListener, PhotoMgr.OnPhotoListener, KeyboardMgr.OnKeyboardChange {

	/**
	 * Keys for the fragment arguments; POST holds the serialized post that onCreate falls back to
	 * after the framework recreates the fragment.
	 */
	public static class ARGS {
		public static final String POST = "post";
	}

	/**
	 * Page size for comment requests; loadContent and loadMore both ask for at most this many
	 * comments, starting at offset.
	 */
	private static int CHUNK = 10;

	private PlayerMiniWidget pmwPlayer;

	private PullToRefreshListView ptrlComments;
	private ListView             lvComments;

	private ImageListener imageListener;
	private PostFragmentListener listener;

	private View      header;
	private ImageView ivAvatar;
	private TextView  tvAuthor;
	private TextView  tvInfo;
	private TextView  tvDate;
	private TextView  tvLocation;
	private TextView  tvText;
	private ImageView ivImage;
	private LikesWidget lwLikes;
	private Button      bLoadMore;

	private EditText        etText;
	private TextView        tvSend;
	private AttachesWidget  awAttaches;
	private ImageButton     bAddAttach;
	private CommentsListAdapter adapter;

	private MenuItem menuAction;

	private PhotoMgr  photoMgr;

	/**
	 * Number of comments currently in the adapter; loadContent resets it to 0 and fillComments
	 * advances it, so loadMore continues where the last page ended.
	 */
	private int offset = 0;

	private String[] addContentOptions;
	/**
	 * post is replaced by each server fetch in dataCallback, while listPost keeps the object given
	 * to newInstance; copyVals copies counts and like state from the first to the second.
	 */
	private Post post;
	private Post listPost;

	private int  postId;
	private long uid;
	/**
	 * True when the signed-in user wrote the post; it switches the single menu item between delete
	 * and subscribe.
	 */
	private boolean isMy         = false;
	/**
	 * Mirrors the server's subscription state; it is set by isSubscribeCallback and after a
	 * successful subscribe call.
	 */
	private boolean isSubscribed = false;

	/**
	 * List scroll state saved in onPause and reapplied at the end of onResume, after the adapter
	 * is set.
	 */
	protected Parcelable listState;
	private String[]     commentOptions;

	/**
	 * Both post fields start as the same object here. The post is also serialized into the
	 * arguments so that a recreated instance can rebuild itself in onCreate, and postId is what
	 * every server request uses.
	 */
	public static PostFragment newInstance(Post post) {
		PostFragment inst = new PostFragment();
		inst.post = post;
		inst.listPost = post;
		inst.postId = post.post_id;

		Bundle args = new Bundle();
		args.putSerializable(ARGS.POST, post);
		inst.setArguments(args);
		return inst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		// When the fragment was recreated by the framework, post is null and only the serialized
		// copy in the arguments is left; both copies are restored from it.
		if (post == null && args != null) {
			post = (Post) args.getSerializable(ARGS.POST);
			listPost = post;
			postId = post.post_id;
		}
		cont = getActivity();
		photoMgr = PhotoMgr.getInstance(getActivity(), this);
		// The stored uid is narrowed to int and then widened into the long field before it is
		// compared with the author's uid.
		uid = PrefStorage.getInstance(getActivity()).getUserUid().intValue();

		// When the post has no author, isMy stays false and the menu offers subscribe.
		if (post.user != null) isMy = (uid == post.user.uid);
		init();
	}

	public void init() {
		addContentOptions = cont.getResources().getStringArray(R.array.comment_content_options);
		commentOptions = cont.getResources().getStringArray(R.array.comment_options);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initUI(inflater.inflate(R.layout.fragment_post_list, container, false));
	}

	/**
	 * A pull in either direction triggers a full reload. The header showing the post is not added
	 * here but in onResume.
	 */
	public View initUI(View v) {
		ptrlComments = (PullToRefreshListView) v.findViewById(R.id.comments_list);
		ptrlComments.setMode(PullToRefreshBase.Mode.BOTH);
		ptrlComments.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				ListView lv = refreshView.getRefreshableView();
				int firstVisibleItem = lv.getFirstVisiblePosition();
				// onTop only feeds the log line; both directions take the same path.
				boolean onTop = firstVisibleItem == 0 && (lv.getChildAt(0) != null && lv.getChildAt(0).getTop() == 0);
				Log.d("BaseFragment", "refresh from " + (onTop ? "TOP" : "BOTTOM"));
				// Either way load() fetches the post again and the incoming post replaces the old
				// one entirely; until it arrives, or if it never does, the old one stays on screen.
				load();
			}
		});
		lvComments = ptrlComments.getRefreshableView();
		initBottom(v);
		return v;
	}

	/**
	 * Binds the post header views; the avatar, author name and info open the profile through
	 * onClick, and the load-more button pages the comments.
	 */
	public View initHeader(View v) {
		ivAvatar = (ImageView) v.findViewById(R.id.part_user_iv_avatar);
		ivAvatar.setOnClickListener(this);
		tvAuthor = (TextView) v.findViewById(R.id.part_user_tv_author);
		tvAuthor.setOnClickListener(this);
		tvInfo = (TextView) v.findViewById(R.id.part_user_tv_info);
		tvInfo.setOnClickListener(this);
		tvDate = (TextView) v.findViewById(R.id.part_user_tv_date);
		tvLocation = (TextView) v.findViewById(R.id.part_user_tv_location);
		tvText = (TextView) v.findViewById(R.id.post_tv_text);
		ivImage = (ImageView) v.findViewById(R.id.post_iv_image);
		pmwPlayer = (PlayerMiniWidget) v.findViewById(R.id.post_pmw_player);
		lwLikes = (LikesWidget) v.findViewById(R.id.post_lw_likes);
		bLoadMore = (Button) v.findViewById(R.id.post_btn_load);
		bLoadMore.setOnClickListener(this);
		return v;
	}

	/**
	 * Wires the comment input bar; SendButtonHighlighter watches the typed text, and the
	 * attachments panel starts hidden until the add button toggles it.
	 */
	public void initBottom(View v) {
		bAddAttach = (ImageButton) v.findViewById(R.id.comment_btn_add);
		bAddAttach.setOnClickListener(this);
		etText = (EditText) v.findViewById(R.id.comment_et_text);

		tvSend = (TextView) v.findViewById(R.id.comment_btn_send);
		tvSend.setOnClickListener(this);

		etText.addTextChangedListener(new SendButtonHighlighter(getActivity(), tvSend));

		awAttaches = (AttachesWidget) v.findViewById(R.id.comment_aw_attaches);
		awAttaches.setListener(this);
		awAttaches.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Undoes what onResume registered, so player broadcasts and keyboard changes are not
		// handled while the fragment is paused.
		KeyboardMgr.removeListener(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playerReceiver);
		listState = lvComments.onSaveInstanceState();
	}

	public void restoreListState() {
		if (listState != null) lvComments.onRestoreInstanceState(listState);
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.ab_title_comments);

		// The header is added only while the list reports exactly one header view, so resuming
		// again does not stack a second copy of the post header.
		if (lvComments.getHeaderViewsCount() == 1) {
			header = initHeader(LayoutInflater.from(cont).inflate(R.layout.fragment_post, null));
			lvComments.addHeaderView(header);
		}

		// Draws the header from the current post at once, before any server answer arrives.
		setPostInfo();
		awAttaches.refresh();
		// The adapter and the first load are made only on the first resume; later resumes reuse
		// the adapter and its comments without fetching again. The image listener reaches the
		// adapter only here, so it must be set before the first resume.
		if (adapter == null) {
			adapter = new CommentsListAdapter(cont, uid);
			adapter.setListener(commentListener);
			adapter.setImageListener(imageListener);
			load();
		}
		// Set even when the adapter already existed, so a list inflated again in onCreateView gets
		// the comments that were kept.
		ptrlComments.setAdapter(adapter);

		KeyboardMgr.addListener(this);
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(playerReceiver, new IntentFilter(WelinePlayer.ACTION_CHANGE_STATUS));
		// Restoring after the adapter is set lets the saved position map onto the existing rows.
		restoreListState();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.post_btn_load:
				loadMore();
				break;
			case R.id.comment_btn_add:
				toggleAttaches();
				break;
			case R.id.comment_btn_send:
				send();
				break;
			case R.id.part_user_iv_avatar:
			case R.id.part_user_tv_author:
			case R.id.part_user_tv_info:
				// Profile taps from the header always go to the post author; without a listener
				// they do nothing.
				if (listener != null) listener.onProfile(post.user);
				break;
			case R.id.part_user_tv_location:
				if (listener != null) listener.onLocation(post);
				break;
			default:
				break;
		}
	}

	/**
	 * Opening the panel hides the keyboard, and closing it brings the keyboard back on the text
	 * field; onKeyboardChange does the reverse and hides the panel when the keyboard appears.
	 */
	private void toggleAttaches() {
		boolean visible = awAttaches.getVisibility() == View.VISIBLE;
		if (visible) {
			awAttaches.setVisibility(View.GONE);
			Utils.showKeyboard(getActivity(), etText);
		} else {
			awAttaches.setVisibility(View.VISIBLE);
			Utils.hideKeyboard(getActivity());
		}
	}

	/**
	 * Until onCreateOptionsMenu sets menuAction, calls do nothing and the item keeps its inflated
	 * title.
	 */
	private void setMenuTitle() {
		if (menuAction != null) {
			if (isMy) menuAction.setTitle(R.string.menu_remove);
			else menuAction.setTitle(isSubscribed ? R.string.menu_unsubscribe : R.string.menu_subscribe);
		}
	}

	/**
	 * Fetches the whole post by id; dataCallback then redraws the header and starts loadContent,
	 * so comments are requested only after the post arrives.
	 */
	private void fullRefresh() {
		Log.d("BaseFragment", "fullRefresh");
		API.getInstance().posts().getById(postId, dataCallback);
	}

	private void load() {
		fullRefresh();
	}

	/**
	 * Restarts paging from zero, and the answer replaces the adapter's items. For the author the
	 * menu title is set at once; for others the subscription state is fetched first.
	 */
	private void loadContent() {
		Log.d("BaseFragment", "loadContent");
		offset = 0;
		API.getInstance().posts().getComments(postId, offset, CHUNK, makeDataCallback(false));
		if (isMy) setMenuTitle();
		else {
			API.getInstance().posts().isSubscribe(postId, isSubscribeCallback);
		}
	}

	/**
	 * Appends the next page from the current offset; fillComments adds rather than replaces
	 * because this callback is built with isLoadMore true.
	 */
	private void loadMore() {
		API.getInstance().posts().getComments(postId, offset, CHUNK, makeDataCallback(true));
	}

	private void send() {
		// Text made only of whitespace counts as empty after the trim.
		String text = etText.getText().toString().trim();
		File image = awAttaches.getImage();
		Audio audio = awAttaches.getAudio();

		// A comment needs at least one of text, image or audio; for example "  " with no
		// attachments shows the error toast and sends nothing.
		if (TextUtils.isEmpty(text) && image == null && audio == null) {
			showToast(R.string.post_comment_err_no_text);
			return;
		}
		// Only the audio id is sent, or null when no audio is attached.
		sendWithProgress(postId, text, image, audio != null ? audio.audio_id : null);
	}

	private void sendWithProgress(int postId, String text, File image, Integer audioId) {
		File fake = null;
		// When there is no real image, a stub file from SDUtils is passed as fake, so the upload
		// call still gets a file argument.
		if (image == null) fake = SDUtils.createStub(getActivity());
		// A progress message of 0 falls back to R.string.processing.
		int progressMessage = getProgressMessage();
		new CreateCommentTask(getActivity(), progressMessage != 0 ? progressMessage : R.string.processing,
				postId, text, image, fake, audioId).execute();
	}

	/**
	 * Asks for confirmation first. The post is removed only when the positive button is pressed,
	 * and the listener and Notifier hear of it only when the server answer is OK.
	 */
	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_weline);
		builder.setTitle(R.string.alert_post_delete_title);
		builder.setMessage(R.string.alert_post_delete_message);
		builder.setPositiveButton(R.string.alert_post_delete_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				API.getInstance().posts().remove(postId, new RetrofitTextCallback<SimpleResponse>() {
					@Override
					public void onSuccess(SimpleResponse data, Response response) {
						super.onSuccess(data, response);
						if (data != null && data.isOK()) {
							if (listener != null) listener.onPostDeleted();
							Notifier.eventPostDeleted();
						}
					}

					@Override
					public int getErrorMessage() {
						return R.string.toast_posts_remove_err;
					}

					@Override
					public int getSuccessMessage() {
						return R.string.toast_posts_remove_ok;
					}
				});
			}
		});
		builder.setNegativeButton(R.string.alert_post_delete_cancel, null);
		builder.show();
	}

	/**
	 * The null checks let this run even when the views were never bound.
	 */
	private void clear() {
		if (awAttaches != null) awAttaches.clear();
		if (etText != null) etText.setText("");
	}

	private void subscribe(boolean isSilent) {
		// Sends 0 to unsubscribe and 1 to subscribe, based on the current state. The local flag
		// takes the sent value only after the server reports success, so a status answer that
		// comes in between is not flipped.
		final int value = isSubscribed ? 0 : 1;
		// isSilent is handed to the callback constructor; the comment-upload path passes true and
		// the menu passes false.
		API.getInstance().posts().subscribe(postId, value, new RetrofitTextCallback<SimpleResponse>(isSilent) {
			@Override
			public void onSuccess(SimpleResponse data, Response response) {
				super.onSuccess(data, response);
				isSubscribed = value == 1;
				setMenuTitle();
			}

			@Override
			public int getErrorMessage() {
				// A sent 0 was an unsubscribe.
				return value == 0 ? R.string.toast_posts_unsubscribe_err : R.string.toast_posts_subscribe_err;
			}

			@Override
			public int getSuccessMessage() {
				return value == 0 ? R.string.toast_posts_unsubscribe_ok : R.string.toast_posts_subscribe_ok;
			}
		});
	}

	private void remove(Comment comment) {
		// On success, removeCallback reloads the whole post and its first comment page, so offset
		// and the count come from the server again.
		API.getInstance().posts().removeComment(comment.comment_id, removeCallback);
	}

	/**
	 * Player status broadcasts matter only when the post has audio, since setPlayerStatus
	 * dereferences post.audio.
	 */
	BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (post == null || post.audio == null) return;
			setPlayerStatus();
		}
	};

	/**
	 * Forwards profile taps from comment rows to the fragment listener and opens the options
	 * dialog for a comment.
	 */
	private CommentsListAdapter.OnCommentListener commentListener = new CommentsListAdapter.OnCommentListener() {

		@Override
		public void onProfile(User user) {
			if (listener != null) listener.onProfile(user);
		}

		@Override
		public void onOptions(final Comment comment) {
			showCommentOptions(comment);
		}
	};

	/**
	 * Updates the flag and the menu title from the server's subscribe field, where 1 means
	 * subscribed and any other value means not.
	 */
	private RetrofitTextCallback<PostSubscribeStatusResponse> isSubscribeCallback =
			new RetrofitTextCallback<PostSubscribeStatusResponse>(true) {
				@Override
				public void onSuccess(PostSubscribeStatusResponse data, Response response) {
					super.onSuccess(data, response);
					isSubscribed = data.response.subscribe == 1;
					setMenuTitle();
				}
			};

	private RetrofitTextCallback<PostAddCommentResponse> sendCallback = new RetrofitTextCallback<PostAddCommentResponse>() {
		@Override
		public void onSuccess(PostAddCommentResponse data, Response response) {
			super.onSuccess(data, response);
			if (!isSubscribed) subscribe(true);
			post.comment_count += 1;
			load();
			clear();
		}

		@Override
		protected void onComplete(boolean success) {
			super.onComplete(success);
			hideProgress();
		}

		@Override
		public int getSuccessMessage() {
			return R.string.post_comment_added;
		}

		@Override
		public int getErrorMessage() {
			return R.string.post_comment_not_added;
		}
	};

	private RetrofitTextCallback<SimpleResponse> removeCallback = new RetrofitTextCallback<SimpleResponse>() {
		@Override
		public void onSuccess(SimpleResponse data, Response response) {
			super.onSuccess(data, response);
			load();
		}

		@Override
		public int getSuccessMessage() {
			return R.string.post_comment_removed;
		}

		@Override
		public int getErrorMessage() {
			return R.string.post_comment_not_removed;
		}
	};

	/**
	 * Runs the comment upload through ProgressUploadTask, handing progressListener to the API
	 * call.
	 */
	private class CreateCommentTask extends ProgressUploadTask<PostAddCommentResponse> {

		private int postId;
		private String text;
		private File image;
		private File fake;
		private Integer audioId;

		private CreateCommentTask(Context ctx, int progressString,
		                       int postId, String text, File image, File fake, Integer audioId) {
			super(ctx, progressString);
			this.postId = postId;
			this.text = text;
			this.image = image;
			this.fake = fake;
			this.audioId = audioId;
		}

		@Override
		protected PostAddCommentResponse doInBackground(String... params) {
			PostAddCommentResponse response;
			try {
				response = API.getInstance().posts().addComment(postId, text, image, fake, audioId, progressListener);
			} catch (Exception e) {
				// The exception is logged and the result becomes null, which onPostExecute reports
				// with the comment-not-added toast.
				e.printStackTrace();
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(PostAddCommentResponse postAddCommentResponse) {
			super.onPostExecute(postAddCommentResponse);
			if (postAddCommentResponse == null || !postAddCommentResponse.isOK()) {
				showToast(R.string.post_comment_not_added);
				return;
			}

			// A user who was not subscribed is subscribed by commenting, without the menu's toasts
			// path.
			if (!isSubscribed) subscribe(true);
			// Both post objects are incremented so the shared list item shows the new count before
			// the server data comes back.
			post.comment_count += 1;
			listPost.comment_count += 1;
			// Only the comments are fetched again here, not the post, so the local count
			// increments stay until the next full load.
			loadContent();
			clear();
			showToast(R.string.post_comment_added);
		}
	}

	/**
	 * A new callback is built for each request so that the isLoadMore flag travels with it; both
	 * variants end the pull-to-refresh animation when they finish.
	 */
	private RetrofitTextCallback<PostGetCommentsResponse> makeDataCallback(final boolean isLoadMore) {
		return new RetrofitTextCallback<PostGetCommentsResponse>() {

			@Override
			public void onSuccess(PostGetCommentsResponse data, Response response) {
				super.onSuccess(data, response);
				fillComments(data.response, isLoadMore);
			}

			@Override
			protected void onComplete(boolean success) {
				super.onComplete(success);
				// ptrlComments is null until initUI has run.
				if (ptrlComments != null) ptrlComments.onRefreshComplete();
			}
		};
	}

	private RetrofitTextCallback<PostGetResponse> dataCallback = new RetrofitTextCallback<PostGetResponse>() {
		@Override
		public void onSuccess(PostGetResponse data, Response response) {
			super.onSuccess(data, response);
			// The server copy replaces post, but listPost keeps the caller's object; setPostInfo
			// then copies the counts into it.
			post = data.response;
			setPostInfo();
			loadContent();
		}

		@Override
		protected void onComplete(boolean success) {
			super.onComplete(success);
			if (ptrlComments != null) ptrlComments.onRefreshComplete();
		}
	};

	/**
	 * A null page changes nothing, not even offset. With comment_count 25, pages of 10, 10 and 5
	 * move offset to 10, 20 and 25, and the button hides once offset reaches 25.
	 */
	private void fillComments(List<Comment> comments, boolean isLoadMore) {
		if (comments == null) return;

		if (isLoadMore) adapter.addItems(comments);
		else adapter.setItems(comments);

		offset += comments.size();
		if (bLoadMore != null) bLoadMore.setVisibility(offset < post.comment_count ? View.VISIBLE : View.GONE);
	}

	private void setPostInfo() {
		Log.d("BaseFragment", "setPostInfo");
		// Returning early leaves the header as it was.
		if (post == null) return;
		if (post.user != null) {
			tvAuthor.setText(Formatter.author(post.user.name, post.user.surname));
			tvInfo.setText(Formatter.info(post.user.birthday, post.user.city_name, post.user.country_name));
			int size = getResources().getDimensionPixelSize(R.dimen.post_avatar_size);
			PicassoLoader.load(post.user.getAvatarSmall())
					.resize(size, size)
					.transform(new RoundedTransformation(size / 2, 0))
					.placeholder(R.drawable.ava_default)
					.error(R.drawable.ava_default)
					.into(ivAvatar);
		}
		tvDate.setText(Formatter.relativeDateCorrected(post.date));

		// The view is made visible and given a click listener first; the branch below may hide it
		// again.
		tvLocation.setVisibility(View.VISIBLE);
		tvLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onLocation(post);
			}
		});
		// Location is hidden when there is no venue and either coordinate is exactly 0; for
		// example, no venue with lat 52.5 and lon 0 hides it. With a venue whose name is empty,
		// the view stays visible and keeps whatever text it had.
		if (post.venue == null && (post.lat == 0 || post.lon == 0)) {
			tvLocation.setVisibility(View.GONE);
		} else {
			if (post.venue != null && !TextUtils.isEmpty(post.venue.name))
				tvLocation.setText(Formatter.string(post.venue.name));
			tvLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onLocation(post);
				}
			});
		}
		if (!TextUtils.isEmpty(post.text)) {
			tvText.setText(post.text);
			tvText.setVisibility(View.VISIBLE);
			Tags.addLinks(tvText, post.getMentions());
		} else {
			tvText.setVisibility(View.GONE);
		}
		// Loads the small image into target first; when it arrives, the full image is loaded with
		// the small bitmap as its placeholder.
		if (post.isImage() && !TextUtils.isEmpty(post.image)) {
			PicassoLoader.load(post.image_small).into(target);
			ivImage.setVisibility(View.VISIBLE);
			ivImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps pass both the full and the small URL to the image listener.
					if (imageListener != null) imageListener.onImage(post.image, post.image_small);
				}
			});
			ivImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showSaveDialog(post.image);
					return false;
				}
			});
		} else {
			ivImage.setVisibility(View.GONE);
		}
		if (post.audio != null) {
			pmwPlayer.setVisibility(View.VISIBLE);
			pmwPlayer.setTitle(Formatter.string(post.audio.name));
			// The add button shows only when the audio's added field is 0.
			pmwPlayer.showAdd(post.audio.added == 0);
			setPlayerStatus();
			pmwPlayer.setListener(new PlayerMiniWidget.OnAudioListener() {
				@Override
				public void onAudioStateChanged(int newState) {
					// A tap while this track plays only pauses it. While another track plays, that
					// track is paused and this one starts as a one-track playlist, and when
					// nothing plays this one simply starts.
					if (WelinePlayer.isPlaying()) {
						PlayerControls.pause();
						if (post.audio.audio_id == WelinePlayer.getCurrentTrackId()) {
							return;
						}
					}
					PlayerControls.sendPlaylist(new TrackList(post.audio, true));
					PlayerControls.play(post.audio.audio_id);
				}

				@Override
				public void onAdd() {
					API.getInstance().audio().add(post.audio.audio_id, new AudioAddCallback(pmwPlayer, post.audio));
				}
			});
		} else {
			pmwPlayer.setVisibility(View.GONE);
		}
		// Copies the counts into listPost before the likes widget is set up with it, so the widget
		// shows the server values.
		copyVals();
		lwLikes.setup(listPost);
	}

	/**
	 * Kept in a field because Picasso holds targets only weakly, so a local target could be
	 * collected before the bitmap arrives.
	 */
	Target target = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			PicassoLoader.load(post.image).placeholder(new BitmapDrawable(getResources(), bitmap)).into(ivImage);
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// If the small image fails, the full image is loaded without a placeholder.
			PicassoLoader.load(post.image).into(ivImage);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	};

	/**
	 * Copies only the like state and the like, dislike, comment and complaint values; the other
	 * fields of listPost stay as the caller left them.
	 */
	private void copyVals() {
		if (listPost == null || post == null) return;
		listPost.like = post.like;
		listPost.likes_count = post.likes_count;
		listPost.dislikes_count = post.dislikes_count;
		listPost.comment_count = post.comment_count;
		listPost.complaint = post.complaint;
	}

	private void setPlayerStatus() {
		// STATE_PAUSE means this post's audio is the track currently playing, and STATE_PLAY covers
		// every other case. post.audio must not be null when this runs.
		if (pmwPlayer != null) pmwPlayer.setState(WelinePlayer.isPlaying() &&
				WelinePlayer.getCurrentTrackId() == post.audio.audio_id ? PlayerMiniWidget.STATE_PAUSE : PlayerMiniWidget.STATE_PLAY);
	}


	/**
	 * Adds the deletion event to the post callbacks; delete() calls it after a successful server
	 * removal.
	 */
	public interface PostFragmentListener extends PostListener {
		void onPostDeleted();
	}

	/**
	 * Only the first option acts, and it removes the comment; other positions do nothing.
	 */
	private void showCommentOptions(final Comment comment) {
		AlertDialog.Builder ab = new AlertDialog.Builder(act());
		ab.setTitle("");
		ArrayAdapter<String> adapter = new ArrayAdapter<>(cont, android.R.layout.simple_list_item_1, commentOptions);
		ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						remove(comment);
						break;
					default:
				}
			}
		});
		ab.show();
	}

	private void showSaveDialog(final String url) {
		AlertDialog.Builder alert = new AlertDialog.Builder(cont);
		alert.setIcon(R.drawable.ic_weline);
		alert.setTitle(R.string.alert_save_image_title);
		alert.setMessage(R.string.alert_save_image_msg);
		alert.setPositiveButton(R.string.alert_save_image_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				saveImage(url);
			}
		});
		alert.setNegativeButton(R.string.alert_save_image_cancel, null);
		alert.show();
	}

	/**
	 * Saves on a background thread while a progress indicator shows, and the toast depends on the
	 * boolean from SDUtils.save.
	 */
	private void saveImage(final String url) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress();
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				hideProgress();
				showToast(ok ? R.string.toast_image_save_ok : R.string.toast_image_save_err);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return SDUtils.save(cont, url);
			}
		}.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Photo results go to PhotoMgr, which was given this fragment as its listener in onCreate.
		photoMgr.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPhotoProcessed(Uri uri, boolean isAvatar) {
		// isAvatar is ignored; every processed photo becomes the comment attachment.
		awAttaches.setImage(uri);
	}

	@Override
	public void onAttachImage() {
		photoMgr.showSourceChooser();
	}

	@Override
	public void onAttachAudio() {
		// The picked audio becomes the comment attachment.
		GetAudioDialog d = new GetAudioDialog();
		d.setListener(new BasePickupDialog.OnPickupListener<Audio>() {
			@Override
			public void onItemPicked(Audio audio) {
				awAttaches.setAudio(audio);
			}
		});
		d.show(getFragmentManager(), GetAudioDialog.TAG);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.post, menu);
		// This one item serves as both the delete action and the subscribe toggle; see
		// onOptionsItemSelected.
		menuAction = menu.findItem(R.id.action_post_subsribe);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_post_subsribe) {
			// For the author it deletes the post after confirmation, and for others it toggles the
			// subscription.
			if (isMy) delete();
			else subscribe(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public ImageListener getImageListener() {
		return imageListener;
	}

	public void setImageListener(ImageListener listener) {
		this.imageListener = listener;
	}

	/**
	 * Fluent variant of setImageListener for chaining after newInstance.
	 */
	public PostFragment imageListener(ImageListener listener) {
		this.imageListener = listener;
		return this;
	}

	public PostFragmentListener getListener() {
		return listener;
	}

	public void setListener(PostFragmentListener listener) {
		this.listener = listener;
	}

	/**
	 * Fluent variant of setListener for chaining after newInstance.
	 */
	public PostFragment listener(PostFragmentListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onKeyboardChange(boolean show) {
		// Hiding works one way only; the panel reopens only through the add button.
		if (show) awAttaches.setVisibility(View.GONE);
	}
}
