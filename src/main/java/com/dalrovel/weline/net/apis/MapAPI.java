/*
 * Map and location calls: nearby objects, reporting the user's position, checking in and out of
 * venues, and reading venues and their users. Each method creates its Retrofit service from
 * restAdapter and signs the request with getHash over the key and the request values. In every
 * method here those values are listed alphabetically by parameter name rather than in request
 * order. The text venue search is the only call routed through sendQueryRequest instead of being
 * sent at once.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.map.MapObjectsResponse;
import com.dalrovel.weline.net.model.map.MapVenueResponse;
import com.dalrovel.weline.net.model.map.MapVenueUsersResponse;
import com.dalrovel.weline.net.model.map.MapVenuesResponse;
import com.dalrovel.weline.net.services.map.MapCancelCheckinService;
import com.dalrovel.weline.net.services.map.MapCheckinService;
import com.dalrovel.weline.net.services.map.MapGetObjectsService;
import com.dalrovel.weline.net.services.map.MapGetVenueService;
import com.dalrovel.weline.net.services.map.MapGetVenueUsersService;
import com.dalrovel.weline.net.services.map.MapGetVenuesService;
import com.dalrovel.weline.net.services.map.MapSetPositionService;

import retrofit.Callback;

public class MapAPI extends BaseAPI {

	/**
	 * Leaves key and uid to BaseAPI's no-argument constructor.
	 */
	public MapAPI(){

	}
	
	public MapAPI(String key, int uid) {
		super(key, uid);
	}

	/**
	 * city_id, sex, age_from and age_to are boxed types so they can be null. They reach both the
	 * hash and the request unchanged. The hash list runs from age_from to vision_range in name
	 * order, not in the order the service takes them.
	 */
	public void getObjects(double lat, double lon, double vision_range, int time_range, Integer city_id, Byte sex, Integer age_from, Integer age_to, int only_friends, int count, Callback<MapObjectsResponse> cb){
		String hash = getHash(age_from, age_to, city_id, count, key, lat, lon, only_friends, sex, time_range, vision_range);
	    MapGetObjectsService service = restAdapter.create(MapGetObjectsService.class);
		service.getObjects(key, lat, lon, vision_range, time_range, city_id, sex, age_from, age_to, only_friends, count, hash, cb);
	}
	
	public void setPosition(double lat, double lon, double speed, int loc_frequency, Callback<SimpleResponse> cb){
		MapSetPositionService service = restAdapter.create(MapSetPositionService.class);
		service.setPosition(key, lat, lon, speed, loc_frequency, getHash(key, lat, loc_frequency, lon, speed), cb);
	}
	
	public void checkin(String venue_id, Callback<SimpleResponse> cb){
		MapCheckinService checkinService = restAdapter.create(MapCheckinService.class);
		checkinService.checkin(key, venue_id, getHash(key, venue_id), cb);
	}
	
	public void cancelCheckin(String venue_id, Callback<SimpleResponse> cb){
		MapCancelCheckinService cancelCheckinService = restAdapter.create(MapCancelCheckinService.class);
		cancelCheckinService.cancelCheckin(key, venue_id, getHash(key, venue_id), cb);
	}
	
	public void getVenues(double lat, double lon, Callback<MapVenuesResponse> cb){
		MapGetVenuesService getVenuesService = restAdapter.create(MapGetVenuesService.class);
		getVenuesService.getVenues(key, lat, lon, getHash(key, lat, lon), cb);
	}
	
	/**
	 * search and cb are final so the anonymous Runnable can capture them. The request is only
	 * built when sendQueryRequest runs that Runnable, so sendQueryRequest decides when it is sent.
	 */
	public void getVenues(final String search, final Callback<MapVenuesResponse> cb){
		sendQueryRequest(new Runnable() {

			@Override
			public void run() {
				MapGetVenuesService getVenuesService = restAdapter.create(MapGetVenuesService.class);
				getVenuesService.getVenues(key, search, getHash(key, search), cb);
			}
		});
	}

	public void getVenue(String venue_id, Callback<MapVenueResponse> cb){
		MapGetVenueService getVenueService = restAdapter.create(MapGetVenueService.class);
		getVenueService.getVenue(key, venue_id, getHash(key, venue_id), cb);

	}

	public void getVenueUsers(String venue_id, int offset, int count, Callback<MapVenueUsersResponse> cb){
		MapGetVenueUsersService venueUsersService = restAdapter.create(MapGetVenueUsersService.class);
		venueUsersService.getVenueUsers(key, venue_id, offset, count, getHash(count, key, offset, venue_id), cb);
	}

	/**
	 * Blocking overload of the one above with the same arguments and hash order. The reply is
	 * returned on the calling thread, and failures are thrown instead of being passed to a
	 * callback.
	 */
	public MapVenueUsersResponse getVenueUsers(String venue_id, int offset, int count){
		MapGetVenueUsersService venueUsersService = restAdapter.create(MapGetVenueUsersService.class);
		return venueUsersService.getVenueUsers(key, venue_id, offset, count, getHash(count, key, offset, venue_id));
	}
}
