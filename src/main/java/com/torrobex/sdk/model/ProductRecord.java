/*
 * Holds one store product's fields, all set by the constructor; only the remaining count and the
 * expiration time change afterwards, through their setters, and compareTo orders products by
 * ascending product id.
 */
package com.torrobex.sdk.model;

/**
 * A store product. Products sort by product id.
 */
public class ProductRecord implements Comparable<ProductRecord>
{
    private int mCatID;
    private int mProdID;
    private String mName;
    private String mIcon;
    private String mImage;
    private int mPrice;
    private int mPoints;
    private String mContent;
    private String mDetail;
    /**
     * The stock left, which setRemainingCount updates in place on this same record.
     */
    private int mRemainingCount;
    /**
     * Kept as an int count of seconds since the epoch, the unit the getter documents.
     */
    private int mExpirationTime;

    public ProductRecord(int catid, int prodid, String name, String icon, String image, int price, int points,
            String content, String detail, int remainingCount, int expirationTime){
        mCatID = catid;
        mProdID = prodid;
        mName = name;
        mIcon = icon;
        mImage = image;
        mPrice = price;
        mPoints = points;
        mContent = content;
        mDetail = detail;
        mRemainingCount = remainingCount;
        mExpirationTime = expirationTime;
    }

    public int getCategoryID(){
        return mCatID;
    }

    public int getProductID(){
        return mProdID;
    }

    public String getName(){
        return mName;
    }

    public String getIcon(){
        return mIcon;
    }

    public String getImage(){
        return mImage;
    }

    public int getPrice(){
        return mPrice;
    }

    public int getPoints(){
        return mPoints;
    }

    public String getContent(){
        return mContent;
    }

    public String getDetail(){
        return mDetail;
    }

    public int getRemainingCount(){
        return mRemainingCount;
    }

    /**
     * Changes this record in place; the product id is untouched, so a list sorted by compareTo
     * keeps its order.
     */
    public void setRemainingCount(int remainingCount){
        mRemainingCount = remainingCount;
    }

    /** Seconds since the epoch. */
    public int getExpirationTime(){
        return mExpirationTime;
    }

    public void setExpirationTime(int expirationTime){
        mExpirationTime = expirationTime;
    }

    @Override
    public int compareTo(ProductRecord another) {
        // Ascending by id: product 3 compared with product 7 gives 3 - 7 = -4, so product 3 sorts
        // first.
        return mProdID - another.mProdID;
    }

}
