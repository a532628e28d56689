/*
 * Thin static wrapper that stores and looks up user login data in a user cache, keyed by each
 * user's id.
 */
package com.galmetix.haixiu.imclient.service;

import com.galmetix.haixiu.imclient.imlib.utils.AVUserCacheUtils;
import com.galmetix.sdk.user.HXLoginData;

import java.util.ArrayList;
import java.util.List;

public class CacheService {
  public static HXLoginData lookupUser(String userid) {
    return AVUserCacheUtils.getCachedUser(userid);
  }

  public static void registerUser(HXLoginData data) {
    AVUserCacheUtils.cacheUser(data.id, data);
  }

  /**
   * A null list is ignored, and each element is stored under its own id through registerUser.
   */
  public static void registerUsers(List<HXLoginData> datas) {
    if (datas != null) {
      for (HXLoginData data : datas) {
        registerUser(data);
      }
    }
  }

  private static volatile List<String> friendIds = new ArrayList<String>();

}
