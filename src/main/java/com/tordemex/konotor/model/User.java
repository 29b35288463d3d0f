package com.tordemex.konotor.model;

/**
 * A user, equal to another when their ids are equal (MessageKey compares keys by user).
 */
public class User {

    private String userId;

    public User(String userId) {
        this.userId = userId;
    }

    @Override
    public int hashCode() {
        return (userId == null) ? 0 : userId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        User other = (User) obj;
        return (userId == null) ? other.userId == null : userId.equals(other.userId);
    }
}
