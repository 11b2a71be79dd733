package com.motorola.ptt.sync;

/**
 * A phonebook entry of the PTT account: the person, the PTT number and, for an entry that is to
 * be joined to an existing contact, that contact's id.
 */
public class User {
    private final String mUserName;
    private final String mPtt;
    private final String mFirstName;
    private final String mLastName;
    private final String mCellPhone;
    private final String mHomePhone;
    private final String mEmail;
    private final int mUserId;
    private final long mNeedJoinedContactId;

    /** officePhone and deleted are part of an entry but nothing reads them. */
    public User(String userName, String ptt, String firstName, String lastName, String cellPhone,
            String officePhone, String homePhone, String email, boolean deleted, int userId,
            long needJoinedContactId) {
        mUserName = userName;
        mPtt = ptt;
        mFirstName = firstName;
        mLastName = lastName;
        mCellPhone = cellPhone;
        mHomePhone = homePhone;
        mEmail = email;
        mUserId = userId;
        mNeedJoinedContactId = needJoinedContactId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPtt() {
        return mPtt;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public String getHomePhone() {
        return mHomePhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public int getUserId() {
        return mUserId;
    }

    public long getNeedJoinedContactId() {
        return mNeedJoinedContactId;
    }

    /** A status message of one user. */
    public static class Status {
        private final long mUserId;
        private final String mStatus;

        public Status(long userId, String status) {
            mUserId = userId;
            mStatus = status;
        }

        public long getUserId() {
            return mUserId;
        }

        public String getStatus() {
            return mStatus;
        }
    }
}
