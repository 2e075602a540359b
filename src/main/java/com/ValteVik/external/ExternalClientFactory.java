package com.ValteVik.external;

import android.app.Activity;

public class ExternalClientFactory {

	public static final String FACEBOOK = "f";
	public static final String TWITTER = "t";
	public static final String RENREN ="r";
	
	/**
	 * 서비스 코드를 기반으로 ExternalClient를 생성해 리턴한다.
	 * 
	 * @param activity 액티비티
	 * @param shareCode 서비스 코드
	 * @return 
	 * @throws Exception
	 */
	public static ExternalClient create(Activity activity, String shareCode) throws Exception {
		// Only Facebook and Renren are built; TWITTER and any other code throw.
		if (FACEBOOK.equals(shareCode)) {
			return new FacebookClient(activity);
		} else if (RENREN.equals(shareCode)) {
			return new RenrenClient(activity);
		} else {
			throw new Exception("Service(" + shareCode + ") is not supported");
		}
	}
}
