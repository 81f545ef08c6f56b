/*
 * One row of the top-ten list of helpers: name, avatar, help count, rank and a current-user
 * marker, all kept as Strings with plain getters and setters.
 */
package com.melnevan.tianshui.model;

//top10的帮助人员
public class TopListOfHelp{
    private String cName;//*			用户姓名

    private String helpTimes;//*		帮助次数

    private String cAvatar;//*		志愿者头像

    /**
     * Rank and help count are text, so sorting or arithmetic on them needs parsing first.
     */
    private String top;//*			名次－1

    private String isMeFlag;//			是否是ME(如果用户志愿者和用户本人相同,则为1)

    public String getCName() {
		return cName;
	}

	public void setCName(String cName) {
		this.cName = cName;
	}

	public String getHelpTimes() {
		return helpTimes;
	}

	public void setHelpTimes(String helpTimes) {
		this.helpTimes = helpTimes;
	}

	public String getCAvatar() {
		return cAvatar;
	}

	public void setCAvatar(String cAvatar) {
		this.cAvatar = cAvatar;
	}

	public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getIsMeFlag() {
        return isMeFlag;
    }

    public void setIsMeFlag(String isMeFlag) {
        this.isMeFlag = isMeFlag;
    }
}
