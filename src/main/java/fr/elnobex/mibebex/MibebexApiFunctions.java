/*
 * Groups the script file names of the PHP API as string constants, one per server action, sorted
 * by feature under comment headers. Each value holds only the file name. Callers prepend the API
 * base string resource and append any "?" query, as the feedback screen does with POST_FEEDBACK.
 * The class is final and every member is a static constant.
 */
package fr.elnobex.mibebex;

/**
 * Class holding API PHP function names used by Mibebex.
 * 
 */
public final class MibebexApiFunctions {

	// DETAILS
	public static final String GET_DETAILS = "getUserProfileById.php";
	// SCORE
	public static final String GET_SCORE = "getScore.php";
	// LATEST
	public static final String GET_LATEST = "getlatest.php";
	// PROFILE
	public static final String GET_PROFILE = "apiLogin.php";
	/**
	 * The profile group spreads over separate scripts for login, registration, logout, password
	 * recovery and updates. Each constant must match one server file exactly.
	 */
	public static final String POST_PROFILE = "apiRegister.php";
	public static final String LOGOUT = "apiLogout.php";
	public static final String RETRIEVE_PASSWORD = "apiForgotPass.php";
	public static final String PUT_PROFILE = "updateProfile.php";
	public static final String PUT_FAVORITE = "profileCompUpdate.php";
	// JOBS
	public static final String GET_JOBS = "jobs.php";
	public static final String GET_USER_JOBS = "getJobs.php";
	public static final String POST_JOB = "insertJobs.php";
	// TIPS
	public static final String GET_TIPS = "tips.php";
	public static final String GET_USER_TIPS = "getTips.php";
	public static final String POST_TIP = "insertTips.php";
	// COMMENTS
	public static final String POST_COMMENT = "addComment.php";
	public static final String GET_COMMENTS = "getCommentsByTip.php";
	// COMPANIES
	public static final String GET_COMPANIES = "getCompany.php";
	public static final String POST_COMPANY = "insertCompany.php";
	// FEEDBACK/REPORT
	public static final String POST_FEEDBACK = "addFeedback.php";
	public static final String POST_REPORT = "report.php";
	// RANK
	public static final String POST_RANK = "insertRate.php";
	// LATEST_TIPS
	public static final String GET_LATEST_TIPS = "latesttips.php";
	// LATEST_JOBS
	public static final String GET_LATEST_JOBS = "latestjobs.php";
	// POST_LIKE
	public static final String POST_LIKE = "addLikeTip.php";
	// POST_DISLIKE
	public static final String POST_DISLIKE = "unLikeTip.php";
	
}
