package com.prideto.moments;

/**
 * 디버그 관련 Constance를 저장해 놓은 클래스.
 */
public class MyDebug {
    
    /** 
     * 로그를 출력할 것인가? 
     */
    public static final boolean LOG = false;
    
}
