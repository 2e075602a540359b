package com.ValteVik.external;

/**
 * Posting interface for social networks. Each post also requests the matching gift.
 */
public interface ExternalClient {
	/**
	 * 각종 소셜네트워크 연동 인터페이스.
	 * 
	 * @param giftType 선물 성격 (w - win, v - visit)
	 * @param giftId 선물 고유 번호
	 * @param giftCnt 선물 개수
	 */
	public void post(String giftType, String giftId, String giftCnt);
}
