/*
 * Post, comment, hashtag, feed and notification calls. Each method creates its Retrofit service
 * from restAdapter, computes getHash over the key and request values, and sends both. Callback
 * forms return at once; the other forms block and return the reply. Posts and comments with a
 * picture take two requests: the file goes first through uploadImage, and the name, server and
 * aspect it returns go into the create or add-comment request and its hash. Without a picture, the
 * blocking forms attach the fake file to the create or comment request itself.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.ImageUploadResponse;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Filter;
import com.dalrovel.weline.net.model.posts.PostAddCommentResponse;
import com.dalrovel.weline.net.model.posts.PostCommentLikeResponse;
import com.dalrovel.weline.net.model.posts.PostCreateResponse;
import com.dalrovel.weline.net.model.posts.PostGetAllResponse;
import com.dalrovel.weline.net.model.posts.PostGetCommentsResponse;
import com.dalrovel.weline.net.model.posts.PostGetFirendsfeedResponse;
import com.dalrovel.weline.net.model.posts.PostGetNotificationsResponse;
import com.dalrovel.weline.net.model.posts.PostGetResponse;
import com.dalrovel.weline.net.model.posts.PostHashtagsResponse;
import com.dalrovel.weline.net.model.posts.PostLikeResponse;
import com.dalrovel.weline.net.model.posts.PostSubscribeStatusResponse;
import com.dalrovel.weline.net.model.profile.NotificationsResponse;
import com.dalrovel.weline.net.services.posts.PostAddCommentService;
import com.dalrovel.weline.net.services.posts.PostComplaintCommentService;
import com.dalrovel.weline.net.services.posts.PostComplaintService;
import com.dalrovel.weline.net.services.posts.PostCreateService;
import com.dalrovel.weline.net.services.posts.PostGetAllService;
import com.dalrovel.weline.net.services.posts.PostGetCommentsService;
import com.dalrovel.weline.net.services.posts.PostGetFriendsfeedService;
import com.dalrovel.weline.net.services.posts.PostGetHashtagsService;
import com.dalrovel.weline.net.services.posts.PostGetNotificationsService;
import com.dalrovel.weline.net.services.posts.PostLikeCommentService;
import com.dalrovel.weline.net.services.posts.PostLikeService;
import com.dalrovel.weline.net.services.posts.PostRemoveCommentService;
import com.dalrovel.weline.net.services.posts.PostRemoveService;
import com.dalrovel.weline.net.services.posts.PostSubscribeService;
import com.dalrovel.weline.net.services.posts.PostSubscribeStatusService;
import com.dalrovel.weline.net.utils.CountTypedFile;
import com.dalrovel.weline.net.utils.ProgressListener;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Relies on BaseAPI for key, uid, restAdapter, getHash, uploadImage and sendQueryRequest, all of
 * which it uses without defining them.
 */
public class PostsAPI extends BaseAPI {
    public PostsAPI(){ }

    public PostsAPI(String key, int uid) {
        super(key, uid);
    }

    /**
     * Blocking post creation. Exactly one of image and fake is wrapped in a CountTypedFile tied to
     * progressListener: image when it is not null, otherwise fake. enable_location goes out as a
     * byte, 1 for true and 0 for false, in both the hash and the request.
     */
    public PostCreateResponse create(String text, File image, File fake, Integer audio_id, String venue_id, String mentions, String tags, boolean enable_location, final ProgressListener progressListener){
        byte enableLoc = (byte) (enable_location ? 1 : 0);

        CountTypedFile imageToSend = null;
        CountTypedFile fakeToSend = null;

        if (image != null) {
            imageToSend = new CountTypedFile(ImagesAPI.MIME, image, progressListener);
        } else {
            fakeToSend = new CountTypedFile(ImagesAPI.MIME, fake, progressListener);
        }

        // No image: fake is sent inside the same create request, and the hash covers only the text
        // and id fields, not the file.
        if (imageToSend == null) {

            String hash = getHash(audio_id, enableLoc, key, mentions, tags, text, venue_id);
            PostCreateService service = restAdapter.create(PostCreateService.class);
            return service.create(key, text, fakeToSend, audio_id, venue_id, mentions, tags, hash, enableLoc);
        }

        // Image branch: the upload runs first and the call waits for it. The post then points at
        // the stored file by name, server and aspect, and the hash now begins with the aspect and
        // includes name and server.
        ImageUploadResponse imageUploadResponse = uploadImage(imageToSend);
        ImageUploadResponse.ImageUpload imageUpload = imageUploadResponse.response;

        String hash = getHash(imageUpload.aspect, audio_id, enableLoc, imageUpload.name, imageUpload.server, key, mentions, tags, text, venue_id);
        PostCreateService service = restAdapter.create(PostCreateService.class);
        return service.create(key, text, imageUpload.name, imageUpload.server, imageUpload.aspect, audio_id, venue_id, mentions, tags, hash, enableLoc);
    }

	/**
	 * The request is built inside a Runnable handed to sendQueryRequest, so it is made only when
	 * that Runnable runs. The parameters are final so the anonymous class can capture them.
	 */
	public void getHashtags(final String hashtag, final int count, final int offset, final Callback<PostHashtagsResponse> cb){
		sendQueryRequest(new Runnable() {
			@Override
			public void run() {
				PostGetHashtagsService postGetHashtagsService = restAdapter.create(PostGetHashtagsService.class);
				postGetHashtagsService.getHashtags(key, hashtag, count, offset, getHash(count, hashtag, key, offset), cb);
			}
		});
	}

	/**
	 * Fetches a single post through the all-posts service's getById method rather than a separate
	 * service.
	 */
	public void getById(int post_id, Callback<PostGetResponse> cb){
		PostGetAllService postGetAllService = restAdapter.create(PostGetAllService.class);
		postGetAllService.getById(key, post_id, getHash(key, post_id), cb);
	}

	/**
	 * A null filter is replaced by new Filter() so the getters below never run on null; city, sex
	 * and age values then come from that fresh object. Hash arguments follow parameter-name order,
	 * age_from through sort.
	 */
	public void getAll(Long from_date, Integer count, int sort, String hashtag, Filter filter, Callback<PostGetAllResponse> cb){
		if (filter == null) {
			filter = new Filter();
		}

		String hash = getHash(filter.getAgeFrom(), filter.getAgeTo(), filter.getCityID(), count, from_date, hashtag, key, filter.getSex(), sort);
		PostGetAllService postGetAllService = restAdapter.create(PostGetAllService.class);
		postGetAllService.get(key, from_date, count, filter.getCityID(), filter.getSex(), filter.getAgeFrom(), filter.getAgeTo(), sort, hashtag, hash, cb);
	}

	/**
	 * Blocking overload paged by from_date. It passes sort and hashtag before the filter values,
	 * matching a different service method from the callback form above.
	 */
	public PostGetAllResponse getAll(Long from_date, Integer count, int sort, String hashtag, Filter filter){
		if (filter == null){
			filter = new Filter();
		}
		
		String hash = getHash(filter.getAgeFrom(), filter.getAgeTo(), filter.getCityID(), count, from_date, hashtag, key, filter.getSex(), sort);
		PostGetAllService postGetAllService = restAdapter.create(PostGetAllService.class);
		return postGetAllService.get(key, from_date, count, sort, hashtag, filter.getCityID(), filter.getSex(), filter.getAgeFrom(), filter.getAgeTo(), hash);
	}

	/**
	 * Same query paged by an Integer offset instead of a Long from_date. A call like getAll(5,
	 * ...) boxes to Integer and lands here, while getAll(5L, ...) picks the from_date form. A bare
	 * null first argument fits both overloads and does not compile without a cast.
	 */
	public PostGetAllResponse getAll(Integer offset, Integer count, int sort, String hashtag, Filter filter){
		if (filter == null){
			filter = new Filter();
		}
		
		String hash = getHash(filter.getAgeFrom(), filter.getAgeTo(), filter.getCityID(), count, hashtag, key, offset, filter.getSex(), sort);
		PostGetAllService postGetAllService = restAdapter.create(PostGetAllService.class);
		return postGetAllService.get(key, offset, count, sort, hashtag, filter.getCityID(), filter.getSex(), filter.getAgeFrom(), filter.getAgeTo(), hash);
	}

    /**
     * Lists posts for the uid held by this instance, the one passed to the constructor.
     */
    public PostGetAllResponse getMy(long from_date){
        PostGetAllService postGetAllService = restAdapter.create(PostGetAllService.class);
        return postGetAllService.getMy(key, from_date, uid, getHash(from_date, key, uid));
	}

	/**
	 * The uid parameter shadows the instance field, so this fetches another user's posts through
	 * the same getMy endpoint and the same from_date, key, uid hash order.
	 */
	public PostGetAllResponse getUserNews(final int uid, final long from_date) {
		PostGetAllService postGetAllService = restAdapter.create(PostGetAllService.class);
        return postGetAllService.getMy(key, from_date, uid, getHash(from_date, key, uid));
	}

	/**
	 * The remove, complaint and subscription calls that follow each send one id with the key and a
	 * hash over key and that id. subscribe also adds its own int value.
	 */
	public void remove(int post_id, Callback<SimpleResponse> cb){
		PostRemoveService postRemoveService = restAdapter.create(PostRemoveService.class);
		postRemoveService.remove(key, post_id, getHash(key, post_id), cb);
	}
	
	public void complaint(int post_id, Callback<SimpleResponse> cb){
		PostComplaintService postComplaintService = restAdapter.create(PostComplaintService.class);
		postComplaintService.complaint(key, post_id, getHash(key, post_id), cb);
	}
	
	public void subscribe(int post_id, int subscribe, Callback<SimpleResponse> cb){
		PostSubscribeService postSubscribeService = restAdapter.create(PostSubscribeService.class);
		postSubscribeService.subscribe(key, post_id, subscribe, getHash(key, post_id, subscribe), cb);
	}
	
	public void isSubscribe(int post_id, Callback<PostSubscribeStatusResponse> cb){
		PostSubscribeStatusService postSubscribeStatusService = restAdapter.create(PostSubscribeStatusService.class);
		postSubscribeStatusService.isSubscribe(key, post_id, getHash(key, post_id), cb);
	}
	
	public void complaintComment(int comment_id, Callback<SimpleResponse> cb){
		PostComplaintCommentService postComplaintCommentService = restAdapter.create(PostComplaintCommentService.class);
		postComplaintCommentService.complaintComment(key, comment_id, getHash(comment_id, key), cb);
	}
	
	/**
	 * like and like_from are plain ints passed through unchanged. The hash order is key, like,
	 * like_from, post_id, which is name order as in most calls here.
	 */
	public void like(int post_id, int like, int like_from, Callback<PostLikeResponse> cb){
		PostLikeService postLikeService = restAdapter.create(PostLikeService.class);
		postLikeService.like(key, post_id, like, like_from, getHash(key, like, like_from, post_id), cb);
	}
	
	public void likeComment(int comment_id, int like, int like_from, Callback<PostCommentLikeResponse> cb){
		PostLikeCommentService postLikeCommentService = restAdapter.create(PostLikeCommentService.class);
		postLikeCommentService.likeComment(key, comment_id, like, like_from, getHash(comment_id, key, like, like_from), cb);
	}
	
	/**
	 * Callback form. Without an image the comment goes in a single request. With an image,
	 * uploadImage runs first and the comment is added from its success callback, so cb hears only
	 * from that second request unless the upload itself fails. audio_id may be null and is hashed
	 * as given.
	 */
	public void addComment(final int post_id, final String text, File image, final Integer audio_id, final Callback<PostAddCommentResponse> cb){
		TypedFile typedFile = null;

        if (image != null) {
            typedFile = new TypedFile(ImagesAPI.MIME, image);
        }

        if (typedFile == null) {
            String hash = getHash(audio_id, key, post_id, text);
            PostAddCommentService addCommentService = restAdapter.create(PostAddCommentService.class);
            addCommentService.addComment(key, post_id, text, audio_id, hash, cb);
        } else {
            uploadImage(typedFile, new Callback<ImageUploadResponse>() {
                @Override
                public void success(ImageUploadResponse imageUploadResponse, Response response) {

                    ImageUploadResponse.ImageUpload imageUpload = imageUploadResponse.response;

                    String hash = getHash(imageUpload.aspect, audio_id, imageUpload.name, imageUpload.server, key, post_id, text);
                    PostAddCommentService addCommentService = restAdapter.create(PostAddCommentService.class);
                    addCommentService.addComment(key, post_id, text, imageUpload.name, imageUpload.server, imageUpload.aspect, audio_id, hash, cb);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    cb.failure(retrofitError);
                }
            });
        }


	}
	
	/**
	 * Blocking comment form, built like create: a given image is uploaded first with progress
	 * reporting; otherwise fake travels in the comment request and stays out of the hash.
	 */
	public PostAddCommentResponse addComment(int post_id, String text, File image, File fake, Integer audio_id, ProgressListener progressListener){
		CountTypedFile imageToSend = null;
		CountTypedFile fakeToSend = null;

        if (image != null) {
            imageToSend = new CountTypedFile(ImagesAPI.MIME, image, progressListener);
        } else {
            fakeToSend = new CountTypedFile(ImagesAPI.MIME, fake, progressListener);
        }

        if (imageToSend == null) {
            String hash = getHash(audio_id, key, post_id, text);
            PostAddCommentService addCommentService = restAdapter.create(PostAddCommentService.class);
            return addCommentService.addComment(key, post_id, text, fakeToSend, audio_id, hash);
        } else {

            ImageUploadResponse imageUploadResponse = uploadImage(imageToSend);
            ImageUploadResponse.ImageUpload imageUpload = imageUploadResponse.response;

            String hash = getHash(imageUpload.aspect, audio_id, imageUpload.name, imageUpload.server, key, post_id, text);
            PostAddCommentService addCommentService = restAdapter.create(PostAddCommentService.class);
            return addCommentService.addComment(key, post_id, text, imageUpload.name, imageUpload.server, imageUpload.aspect, audio_id, hash);
        }

	}

	public void removeComment(int comment_id, Callback<SimpleResponse> cb){
		PostRemoveCommentService removeCommentService = restAdapter.create(PostRemoveCommentService.class);
		removeCommentService.remove(key, comment_id, getHash(comment_id, key), cb);
	}
	
	public void getComments(int post_id, int offset, int count, Callback<PostGetCommentsResponse> cb){
		PostGetCommentsService getCommentsService = restAdapter.create(PostGetCommentsService.class);
		getCommentsService.getComments(key, post_id, offset, count, getHash(count, key, offset, post_id), cb);
	}

	/**
	 * Blocking overload with the same hash order of count, key, offset and post_id.
	 */
	public PostGetCommentsResponse getComments(int post_id, int offset, int count){
		PostGetCommentsService getCommentsService = restAdapter.create(PostGetCommentsService.class);
		return getCommentsService.getComments(key, post_id, offset, count, getHash(count, key, offset, post_id));
	}
	
	public void getNotifications(int from_id, int offset, int count, Callback<PostGetNotificationsResponse> cb){
		PostGetNotificationsService getNotificationsService = restAdapter.create(PostGetNotificationsService.class);
		getNotificationsService.getNotifications(key, from_id, offset, count, getHash(count, from_id, key, offset), cb);
	}
	
	/**
	 * The blocking overload returns NotificationsResponse, not the PostGetNotificationsResponse
	 * given to the callback form, so callers of the two receive different types.
	 */
	public NotificationsResponse getNotifications(int from_id, int offset, int count){
		PostGetNotificationsService getNotificationsService = restAdapter.create(PostGetNotificationsService.class);
		return getNotificationsService.getNotifications(key, from_id, offset, count, getHash(count, from_id, key, offset));
	}
	
	public void getFriendsfeed(Long from_date, Integer offset, Integer count, String hashtag, Callback<PostGetFirendsfeedResponse> cb){
		PostGetFriendsfeedService getFriendsfeedService = restAdapter.create(PostGetFriendsfeedService.class);
		// Nullable paging values (from_date, offset, count) and hashtag are hashed as given. The
		// hash order is count, from_date, hashtag, key, offset.
		getFriendsfeedService.getFriendsfeed(key, from_date, offset, count, hashtag, getHash(count, from_date, hashtag, key, offset), cb);
	}
	
	/**
	 * Blocking twin of the callback feed request above, with the same nullable paging values and
	 * the same hash.
	 */
	public PostGetFirendsfeedResponse getFriendsfeed(Long from_date, Integer offset, Integer count, String hashtag){
		PostGetFriendsfeedService getFriendsfeedService = restAdapter.create(PostGetFriendsfeedService.class);
		return getFriendsfeedService.getFriendsfeed(key, from_date, offset, count, hashtag, getHash(count, from_date, hashtag, key, offset));
	}
}
