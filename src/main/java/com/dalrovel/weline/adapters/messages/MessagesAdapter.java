/*
 * Keeps a chat's messages sorted by ascending date and binds each one to a recycled row whose
 * bubble, alignment, text colours and status icon change with the message direction. getView fills
 * rows through the Holder and passes taps on images, status icons and avatars to the listeners
 * given in the constructor or through setListener. append, reload, addItem and removeItem all
 * change the shared items list. append and reload re-sort it, while addItem and removeItem do not.
 * All of them except append call notifyDataSetChanged, and setDelivered and setRead change
 * statuses in place and then refresh.
 */
package com.dalrovel.weline.adapters.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.UserinfoListAdapter;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.Message;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.widgets.AvatarView;
import com.dalrovel.weline.widgets.PlayerMiniWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessagesAdapter extends UserinfoListAdapter<Message> {
	private User interlocutor, me;
	private ImageListener imageListener;
	private UserListener userListener;
	private MessagesAdapterListener listener;
	/**
	 * Both link colours are resolved once in the constructor, so getView does not look them up for
	 * every row; colorMyLink is used for outgoing rows and colorLink for incoming ones.
	 */
	private int colorMyLink, colorLink ;

	public interface MessagesAdapterListener{
		void onClickStatus(Message m);
		void onImageLongClick(final Message.Image image);
	}

	public MessagesAdapterListener getListener() {
		return listener;
	}

	public void setListener(MessagesAdapterListener listener) {
		this.listener = listener;
	}

	public MessagesAdapter(Context context, List<Message> data, User interlocutor,User me,ImageListener imageListener,UserListener userListener) {
		super(context, data);
		// Sorts items by date before any row is drawn; sort does nothing when the list is null.
		sort(items);
		this.interlocutor = interlocutor;
		this.me=me;
		this.imageListener = imageListener;
		this.userListener = userListener;
		colorMyLink=context.getResources().getColor(R.color.link_orange);
		colorLink=context.getResources().getColor(R.color.link_blue);
	}

	public void append(List<Message> data) {
		if (items == null) {
			items = new ArrayList<Message>();
		}
		// Each message added here is already in items when the next one is checked, so duplicate
		// ids inside data are skipped as well. The list is not refreshed here, unlike in the other
		// mutators.
		for (final Message m : data) {
			if (!contains(m.id)) {
				items.add(m);
			}
		}
		sort(items);
	}
	
	/**
	 * смотрим не продолжение ли чата?
	 * @param messages - заводим сообщения из чата
	 * @return - если это продолжение, то нет нужды перезагружать весь список сообщений в адаптере
	 */
	public boolean reload(List<Message> messages) {
		boolean updated=false;
		if(items!=null && messages!=null) {
			//смотрим содержит ли items messages?
			sort(messages);
			// Merges only when the newest stored message is at least as new as the newest incoming
			// one. For example, a stored last date of 500 and an incoming last date of 480 means a
			// merge, while an incoming 520 replaces the whole list. The whole list is also
			// replaced when either list is empty.
			if(items.size()>0 && messages.size()>0 && items.get(items.size()-1).date>=messages.get(messages.size()-1).date) {
				//это продолжение диалога
				updated=true;
				//кидаем новые сообщения в существующий список
				for (Message m : messages) {
					boolean find=false;
					// Matches by date, not by id. Every stored item with m's date is replaced by
					// m, and m is appended only when no date matched.
					for(int i=0;i<items.size();i++) {
						Message item=items.get(i);
						if(item.date==m.date) {
							//попробуем обновить статус сообщения
							items.set(i,m);
							find=true;
						} 
					}
					if(!find) {
						items.add(m);						
					}
				}				
			} else {
				// The incoming list object itself becomes items and has already been sorted above.
				items=messages;
			}
		} else {
			// When either list is null, the incoming list, which may itself be null, becomes items
			// and the method returns false.
			items=messages;
		}
		sort(items);
		notifyDataSetChanged();
		return updated;
	}

	/**
	 * Appends at the end without sorting, so the caller should add messages newer than all stored
	 * ones to keep the date order.
	 */
	public void addItem(Message data) {
		if (items == null) {
			items = new ArrayList<Message>();
		}
		items.add(data);
		notifyDataSetChanged();
	}
	
	public void removeItem(Message message) {
		if (items == null) {
			items = new ArrayList<Message>();
		}
		// List.remove(Object) finds the message by equals and does nothing when it is absent.
		items.remove(message);
		notifyDataSetChanged();
	}

	/**
	 * Requires items to be non-null; append creates the list before its loop calls this.
	 */
	private boolean contains(long id) {
		boolean result = false;
		for (Message m : items) {
			if (m.id == id) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Выставляет статус доставки всем сообщениям
	 * с таким временем (мс)
	 */
	public void setDelivered(long time) {
		// Requires items to be non-null and matches the date exactly, so every message sharing
		// that value is marked.
		for (Message msg : items) {
			if(msg.date==time) 
				msg.status = Message.DELIVERED;
		}
		notifyDataSetChanged();
	}

	public void setRead() {
		if(items!=null) {
			for (Message msg : items) {
				// Sets READ on every message, including incoming ones.
				msg.status = Message.READ;
			}
			notifyDataSetChanged();			
		}
	}

	private void sort(List<Message> items) {
		if(items!=null) Collections.sort(items, new Comparator<Message>() {
			@Override
			public int compare(Message m1, Message m2) {
				// Compares explicitly instead of subtracting, so long dates are never narrowed to
				// an int. Collections.sort is stable, so messages with equal dates keep their
				// order.
				return m1.date < m2.date ? -1 : m1.date > m2.date ? 1 : 0;
			}
		});
	}
	
	/** The own message sent with this date (a partner's message may share the second). */
	public Message getMessageByDate(long date) {
		if(items!=null) for(Message msg:items) {
			if(msg.date==date && msg.isOut()) return msg;
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		return items.get(i).id;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The direction value is used directly as the view type, so it must be INCOMING or
		// OUTGOING to stay below getViewTypeCount.
		return items.get(position).dir;
	}

	@Override
	public View getView(int i, View v, ViewGroup vg) {
		// View type OUTGOING means an outgoing message, which gets the outgoing bubble, a visible
		// status icon and mirrored alignment.
		final boolean isMy=getItemViewType(i)==Message.OUTGOING;
		final Holder h;
		final Message current = items.get(i);
		if (v == null) {
			h = new Holder();
			v = mInflater.inflate(R.layout.item_message, null);
			h.msgStatus = (ImageView) v.findViewById(R.id.message_item_status);
			h.avatar = (AvatarView) v.findViewById(R.id.message_item_avatar);
			h.body = (TextView) v.findViewById(R.id.message_item_body);
			h.date = (TextView) v.findViewById(R.id.message_item_date);
			h.pmwAudio = (PlayerMiniWidget) v.findViewById(R.id.message_item_audio);
			h.image = (ImageView) v.findViewById(R.id.message_item_image);
			h.sticker = (ImageView) v.findViewById(R.id.message_item_sticker);
			h.gift = (ImageView) v.findViewById(R.id.message_item_gift);
			h.bubble = v.findViewById(R.id.message_bubble);
			h.messagePanel = v.findViewById(R.id.message_panel);
			v.setTag(h);
		} else {
			h = (Holder) v.getTag();
		}
		//изменяем видимость
		h.bubble.setBackgroundResource(isMy?R.drawable.bubble_out:R.drawable.bubble_in);
		((RelativeLayout.LayoutParams)h.avatar.getLayoutParams()).addRule(isMy?RelativeLayout.ALIGN_PARENT_LEFT:RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		((RelativeLayout.LayoutParams)h.avatar.getLayoutParams()).addRule(isMy?RelativeLayout.ALIGN_PARENT_RIGHT:RelativeLayout.ALIGN_PARENT_LEFT);
		((RelativeLayout.LayoutParams)h.date.getLayoutParams()).addRule(isMy?RelativeLayout.ALIGN_PARENT_RIGHT:RelativeLayout.ALIGN_PARENT_LEFT, 0);
		((RelativeLayout.LayoutParams)h.date.getLayoutParams()).addRule(isMy?RelativeLayout.ALIGN_PARENT_LEFT:RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams)h.messagePanel.getLayoutParams()).addRule(isMy?RelativeLayout.ALIGN_PARENT_LEFT:RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		((RelativeLayout.LayoutParams)h.messagePanel.getLayoutParams()).addRule(!isMy?RelativeLayout.ALIGN_PARENT_LEFT:RelativeLayout.ALIGN_PARENT_RIGHT);
		// The addRule calls above first clear, with 0, the alignment a recycled row may still
		// carry from the other direction and then set the matching one. Every widget's visibility
		// is set on each pass, so nothing from a previously shown message remains.
		h.msgStatus.setVisibility(isMy?View.VISIBLE:View.GONE);
		//мои ссобщение или не мои?
 		if (!TextUtils.isEmpty(current.body)) {
			h.body.setText(current.body);
			// White text on outgoing rows and black on incoming ones; a gift later forces black.
			h.body.setTextColor(context.getResources().getColor(isMy ? R.color.white : R.color.black));
			h.body.setLinkTextColor(isMy?colorMyLink:colorLink);
			h.body.setVisibility(View.VISIBLE);
		} else
			h.body.setVisibility(View.GONE);
		h.date.setText(Formatter.relativeDate(current.date));
		setPlayer(h.pmwAudio, current.audio);
		h.pmwAudio.setInverse(isMy);
		if (current.image != null) {
			PicassoLoader.load(current.image.smallUrl).into(h.image);
			h.image.setVisibility(View.VISIBLE);
			// New listeners are attached on each bind so they capture this row's message rather
			// than the one the recycled view showed before.
			h.image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (imageListener != null)
						imageListener.onImage(current.image);
				}
			});
			h.image.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press so no click follows it; without a
					// listener the press falls through.
					boolean result=false;
					if (listener != null) { 
						listener.onImageLongClick(current.image);
						result=true;
					}
					return result;
				}
			});
		} else
			h.image.setVisibility(View.GONE);
		if (current.sticker != null) {
			PicassoLoader.load(current.sticker.image).into(h.sticker);
			h.sticker.setVisibility(View.VISIBLE);
		} else
			h.sticker.setVisibility(View.GONE);
		// Must come after the direction styling, because a gift overrides both the bubble drawable
		// and the body text colour set earlier.
		if (current.gift != null) {
			PicassoLoader.load(current.gift.image).into(h.gift);
			h.gift.setVisibility(View.VISIBLE);
			h.body.setTextColor(context.getResources().getColor(R.color.black));
			h.bubble.setBackgroundResource(current.isIn() ? R.drawable.bubble_in_gift : R.drawable.bubble_out_gift);
		} else
			h.gift.setVisibility(View.GONE);
		setStatus(current.status, h.msgStatus);
		if (h.msgStatus != null)
			h.msgStatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (listener != null)
						listener.onClickStatus(current);
				}
			});
		// An incoming message with no known interlocutor falls back to showing my own avatar.
		if (current.isIn() && interlocutor != null )
			h.avatar.setUser(interlocutor);
		else
			h.avatar.setUser(me);
		// The profile target is picked by isIn and the own-avatar rule by isOut.
		h.avatar.setOnClickListener(makeAvatarListener(current.isIn()?interlocutor:me,current.isOut()));
		// Clearing isNew makes the slide-in play once per message instead of on every rebind while
		// scrolling.
		if(current.isNew) {
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
			v.startAnimation(anim);
			current.isNew=false;
		}
		h.bubble.invalidate();
		h.body.invalidate();
		return v;
	}

	private View.OnClickListener makeAvatarListener(final User user,final boolean isMe) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping my own avatar always opens the profile; another user's profile opens
				// only when that user is known and anonim is 0.
				if (isMe) {
					if (userListener != null)
						userListener.onProfile(user);
				} else if (user != null && user.anonim == 0) {
					if (userListener != null)
						userListener.onProfile(user);
				}
			}
		};
	}
	
	/**
	 * SENDING and UNDELIVERED show the sending icon, then NOT_SEND, DELIVERED and READ their own;
	 * any other value leaves whatever icon the recycled view held.
	 */
	private void setStatus(final int status, final ImageView stImg) {
		if (stImg != null) {
			switch (status) {
			case Message.SENDING:
			case Message.UNDELIVERED:
				stImg.setImageResource(R.drawable.message_send);
				break;
			case Message.NOT_SEND:
				stImg.setImageResource(R.drawable.not_send);
				break;
			case Message.DELIVERED:
				stImg.setImageResource(R.drawable.message_delivered);
				break;
			case Message.READ:
				stImg.setImageResource(R.drawable.message_reed);
				break;
			}
		}
	}

	private class Holder {
		AvatarView avatar;
		TextView body;
		TextView date;
		ImageView msgStatus;
		PlayerMiniWidget pmwAudio;
		ImageView image;
		ImageView sticker;
		ImageView gift;
		View bubble;
		View messagePanel;
	}

}
