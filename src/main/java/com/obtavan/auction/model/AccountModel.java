/*
 * Data classes that Gson maps to and from JSON. ThirdPartModel and UserInfoModel are only written,
 * through their setters, and their field names become the keys the page receives, such as
 * thirddata and oauth_from. The WeChat and Weibo models are only read from server answers, through
 * their public fields.
 */
package com.obtavan.auction.model;

/**
 * 第三方登录的数据
 */
public class AccountModel {

    /**
     * 传给网页的第三方用户信息
     */
    public static class ThirdPartModel {
        private String openid;
        private String unionid;
        private int sex;
        private String headimgurl;
        private String nickname;

        public void setOpenid(String openid) {
            this.openid = openid;
        }

        public void setUnionid(String unionid) {
            this.unionid = unionid;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setHeadimgurl(String headimgurl) {
            this.headimgurl = headimgurl;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
    }

    public static class UserInfoModel {
        private ThirdPartModel thirddata;
        private String oauth_from;

        public void setThirddata(ThirdPartModel thirddata) {
            this.thirddata = thirddata;
        }

        public void setOauth_from(String oauth_from) {
            this.oauth_from = oauth_from;
        }
    }

    /**
     * 微信 sns/oauth2/access_token 的应答
     */
    public static class WxTokenModel {
        public String access_token;
        public String openid;
    }

    /**
     * 微信 sns/userinfo 的应答
     */
    public static class WXUserInfoModel {
        public String openid;
        public String unionid;
        public int sex;
        public String headimgurl;
        public String nickname;
        /**
         * Gson builds these classes through the default constructor, so the initialiser runs and
         * the tag stays "WX" (or "WB" below) unless the answer carries its own oauth_from.
         */
        public String oauth_from = "WX";
    }

    /**
     * 微博 users/show.json 的应答
     */
    public static class WBUserInfoModel {
        public String idstr;
        public String gender;
        public String profile_image_url;
        public String name;
        public String oauth_from = "WB";
    }
}
