/*
 * Compare step in the auth chain that holds two photo items to be compared, A and B, plus a
 * callback URL; setters return this so calls can be chained, and it always reports itself usable.
 */
package com.lorritor.component;

import com.lorritor.api.AuthBuilder;

public class CompareComponent extends AuthComponent {


    // 比对 A,B
    CompareItem compareItemA;
    CompareItem compareItemB;

    // 回调地址
    String notifyUrl;


    @Override
    public int getAuthOp() {
        return AuthBuilder.OPTION_COMPARE;
    }

    @Override
    public boolean useable() {
        return true;
    }

    public CompareItem getCompareItemA() {
        return compareItemA;
    }

    public CompareComponent setCompareItemA(CompareItem compareItemA) {
        this.compareItemA = compareItemA;
        return this;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public CompareComponent setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
        return this;
    }

    // 比对 B
    public CompareItem getCompareItemB() {
        return compareItemB;
    }

    public CompareComponent setCompareItemB(CompareItem compareItemB) {
        this.compareItemB = compareItemB;
        return this;
    }

    /**
     *  如果 true，将 B 的图片类型设为 grid
     * @param isGrid
     */
    public CompareComponent isGrid(boolean isGrid ){
        // Item B must be set before calling isGrid(true), otherwise compareItemB is null and this
        // throws NullPointerException; passing false leaves B's type as it was.
        if(isGrid){
            compareItemB.setImgType("3");
        }
        return this;
    }

}
