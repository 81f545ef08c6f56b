/*
 * Wraps the single share token string in a bean with one get/set pair.
 */
package com.melnevan.tianshui.model;

/**
 * Share token from friendgroup/groupShare.action.
 */
public class TokenId {
    private String tokenId;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
}
