/*
 * Plain mutable bean for one feed item, filled through its setters. The adapter reads only the
 * title, thumbnail URL, source name and time. Numeric fields start at zero and object fields at
 * null until their setters run.
 */
package com.velrero.model;

import java.util.ArrayList;

public class Movie {

    /**
     * Text fields stay null until set, and the adapter passes them straight to TextViews and
     * Glide.
     */
    private String title, thumbnailUrl, newsUrl, detailNews, newsName, newsTime, newsLink, contentId;
    private int year, testCondition;
    private double rating;
    private ArrayList<String> genre;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setnewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setTestCondition(int testCondition) {
        this.testCondition = testCondition;
    }

    public void setDetailNews(String detailNews) {
        this.detailNews = detailNews;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getnewsName() {
        return newsName;
    }

    public void setnewsName(String newsName) {
        this.newsName = newsName;
    }

    public String getnewsTime() {
        return newsTime;
    }

    public void setnewsTime(String newsTime) {
        this.newsTime = newsTime;
    }

    public void setnewsLink(String newsLink) {
        this.newsLink = newsLink;
    }

    public void setcontentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Stores the caller's list itself rather than a copy, so the caller's later changes show
     * through.
     */
    public void setGenre(ArrayList<String> genre) {
        this.genre = genre;
    }
}
