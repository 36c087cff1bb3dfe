/*
 * Holds the fixed web addresses the app opens: page addresses as plain strings and a second set
 * pre-parsed into Uri objects. It also provides one check that tells whether a link's host lies
 * under the example domain. Every field is a static constant built once when the class loads, so
 * callers read them directly without an instance.
 */
package kr.braronex.app.no1hsk.data;

import android.net.Uri;

/**
 * Several string constants share one address, such as the coupon and gift card entries and the two
 * rhythm entries, so editing one leaves the other unchanged. URL_Log_In ends in an empty
 * token_user parameter, so text appended to it becomes that parameter's value.
 */
public class MoonUrl
{
	// 메인
	public static final String	URL_Main								= "http://www.study.example/app_moon/index.php";
	// 쿠폰 등록
	public static final String	URL_Coupon								= "http://www.study.example/mobile/coupon_reg.php";
	// 기프트 카드 등록
	public static final String	URL_GiftCard							= "http://www.study.example/mobile/coupon_reg.php";
	// 마이 페이지
	public static final String	URL_My_Page								= "http://www.study.example/mobile/mypage.php";
	// 신청한 강좌
	public static final String	URL_My_Lecture							= "http://www.study.example/app_moon/mylecture.php";
	// 신청 가능한 강좌 (전체 강의)
	public static final String	URL_Apply_Lecture						= "http://www.study.example/mobile/lecture_intro.php";
	// 올패스 (강의 신청하기)
	public static final String	URL_Allpass								= "http://www.study.example/app_moon/index.php?from_idx=5";
	// 리듬 (강의 신청하기)
	public static final String	URL_Rhythm								= "http://www.study.example/app_moon/?from_idx=rhythm_tab";
	// 올패스 프리미엄 주문내역
	public static final String	URL_Allpass_Primium						= "http://www.study.example/app_moon/index.php?from_idx=4";
	// 올패스 프리미엄 디테일
	public static final String	URL_Allpass_Custom						= "http://www.study.example/mobile/allpass_fill.php";
	// 리듬탭 신청
	public static final String	URL_Rhythm_tab							= "http://www.study.example/app_moon/?from_idx=rhythm_tab";
	// 자주 묻는 질문
	public static final String	URL_FAQ									= "http://www.study.example/mobile/bbs/index.php?code=bbs_no1_faq";
	// 패밀리 / 강사진
	public static final String	URL_Moon_Family							= "http://www.study.example/mobile/customer.php";
	// 공지사항
	public static final String	URL_Notice								= "http://www.study.example/mobile/bbs/index.php?code=bbs_no1_notice";
	// 로그인
	public static final String	URL_Log_In								= "http://www.study.example/mobile/login.php?token_user=";
	// 회원가입
	public static final String	URL_Sign_Up								= "http://www.study.example/mobile/n_promise.php";
	// 올패스 프리미엄 신청
	public static final String	URL_Apply_AllPass						= "http://www.study.example/app_moon/?from_idx=premium";
	// 배지
	public static final String	URL_Badge								= "http://www.study.example/app_moon/badge_list.php";
	// 무료 강의
	public static final String	URL_Free_Lecture						= "http://www.study.example/app_moon/index.php?from_idx=lectureFree&tab_name=lectureFree&isFirst=false";
	// 고객센터
	public static final String	URL_Customer_Center						= "http://www.study.example/app_moon/customer_center.php";
	// 수강 현황
	public static final String	URL_Lecture_State						= "http://www.study.example/app_moon/lecture_stat.php";
	// 프리미엄 회원 여부 확인
	public static final String	IS_PREMIUM								= "http://www.study.example/mobile/json_mem_info.php?mode=is_premium";
	
	/**
	 * Uri.parse is lenient and does not validate, so a malformed entry here only surfaces when the
	 * address is used.
	 */
	public static final Uri	MYCLASS_BANNER							= Uri
	.parse("http://www.study.example/app_alt/allpass_premium.php");								
	public static final Uri	MYCLASS_INFO							= Uri
	.parse("http://m.study.example/mobile/userguide_allpass.php?mode=2");						
	public static final Uri	MYCLASS_PUT_IN							= Uri
	.parse("http://m.study.example/app_alt/allpass_fill.php");									
	public static final Uri	USER_FIND								= Uri
	.parse("http://study.example/app_alt/n_find_id.php");										
	public static final Uri	USER_JOIN								= Uri
	.parse("http://study.example/app_alt/n_promise.php");										
	public static final Uri	CHECK_LIFE_TIME							= Uri
	.parse("http://study.example/app_alt/check_life_time.php");									
	
	/**
	 * The course-list entries differ only in their code query value, which does not rise in step
	 * with the constant names. LEC_0109 instead opens a separate rhythm page.
	 */
	public static final Uri	LEC_0101								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=001000000");						
	public static final Uri	LEC_0102								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=002000000");						
	public static final Uri	LEC_0103								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=003000000");						
	public static final Uri	LEC_0104								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=004000000");						
	public static final Uri	LEC_0105								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=008000000");						
	public static final Uri	LEC_0106								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=006000000");						
	public static final Uri	LEC_0107								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=005000000");						
	public static final Uri	LEC_0108								= Uri
	.parse("http://study.example/app_alt/online_list.php?code=011000000");						
	public static final Uri	LEC_0109								= Uri
	.parse("http://www.study.example/app_alt/rhythm.php");		
	
	/**
	 * The base lecture page, with the next two adding s_id 1 and 2.
	 */
	public static final Uri	LEC_0201								= Uri
	.parse("http://study.example/app_alt/lecture.php");											
	public static final Uri	LEC_0202								= Uri
	.parse("http://study.example/app_alt/lecture.php?s_id=1");									
	public static final Uri	LEC_0203								= Uri
	.parse("http://study.example/app_alt/lecture.php?s_id=2");									
	
	/**
	 * A single free-lecture page with no variants.
	 */
	public static final Uri	LEC_03									= Uri
	.parse("http://study.example/app_alt/free.php");									
	
	/**
	 * LEC_0402 and LEC_0403 carry s_id 2 and 1, the reverse of their name order.
	 */
	public static final Uri	LEC_0401								= Uri
	.parse("http://study.example/app_alt/moon.php");											
	public static final Uri	LEC_0402								= Uri
	.parse("http://study.example/app_alt/moon.php?s_id=2");										
	public static final Uri	LEC_0403								= Uri
	.parse("http://study.example/app_alt/moon.php?s_id=1");										
	
	/**
	 * Same address as LEC_0403, so both always open the same page.
	 */
	public static final Uri	LEC_06									= Uri
	.parse("http://study.example/app_alt/moon.php?s_id=1");										
	
	/**
	 * LEC_0701 to LEC_0706 step s_id from none through 5 on one page.
	 */
	public static final Uri	LEC_0701								= Uri
	.parse("http://study.example/app_alt/hsk.php");									
	public static final Uri	LEC_0702								= Uri
	.parse("http://study.example/app_alt/hsk.php?s_id=1");										
	public static final Uri	LEC_0703								= Uri
	.parse("http://study.example/app_alt/hsk.php?s_id=2");										
	public static final Uri	LEC_0704								= Uri
	.parse("http://study.example/app_alt/hsk.php?s_id=3");										
	public static final Uri	LEC_0705								= Uri
	.parse("http://study.example/app_alt/hsk.php?s_id=4");										
	public static final Uri	LEC_0706								= Uri
	.parse("http://study.example/app_alt/hsk.php?s_id=5");
	
	/**
	 * Event and notice boards on one board page, chosen by the code parameter.
	 */
	public static final Uri	LEC_0801								= Uri
	.parse("http://study.example/app_alt/bbs/index.php?code=bbs_no1_event");						
	public static final Uri	LEC_0802								= Uri
	.parse("http://study.example/app_alt/bbs/index.php?code=bbs_no1_notice");						
	
	/**
	 * The customer page followed by its Q&A and FAQ boards.
	 */
	public static final Uri	LEC_0901								= Uri
	.parse("http://study.example/app_alt/customer.php");										
	public static final Uri	LEC_0902								= Uri
	.parse("http://study.example/app_alt/bbs/index.php?code=bbs_no1_qna");						
	public static final Uri	LEC_0903								= Uri
	.parse("http://study.example/app_alt/bbs/index.php?code=bbs_no1_faq");

	/** Whether the link is a page of the school's own sites (*.example), the only ones that get the user's token. */
	public static boolean isSchoolPage(String url) {
		// Prefixing a dot makes a bare host match too. For example, "m.study.example" becomes
		// ".m.study.example" and passes, and "example" becomes ".example" and passes, while a URL
		// with no host yields ".null" and fails.
		return ("." + Uri.parse(url).getHost()).endsWith(".example");
	}
}
