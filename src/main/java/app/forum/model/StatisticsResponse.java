/*
 * Filled by ForumRepository.getStatistics from the get_board_stat reply, with one field per
 * counter.
 */
package app.forum.model;

/**
 * The forum's counts; a count the server leaves out stays null.
 */
public class StatisticsResponse {
    public Integer threadCount;
    public Integer postCount;
    public Integer memberCount;
    public Integer activeMemberCount;
    public Integer onlineCount;
    public Integer guestOnlineCount;
}
