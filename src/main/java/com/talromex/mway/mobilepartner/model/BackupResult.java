/*
 * Collects the outcome of a backup run: a result code, success and failure counts kept as strings,
 * and a list of failed entries built through addFailNumber. isSuccess compares the code with
 * "0000", and toString uses that check to pick a completed or failed header, then prints both
 * counts and one line per failed entry. A fresh instance starts with empty strings and an empty
 * list, so it reports failure and prints no entry lines.
 */
package com.talromex.mway.mobilepartner.model;

import java.util.ArrayList;

/** 
 * 备份结果
 */
public class BackupResult {
    // 备份结果:0000成功，其他失败
    private String result = "";

    // 成功号码数
    private String sNumber = "";

    // 失败号码数
    private String fNumber = "";

    // 失败号码集合
    private ArrayList<Model> fList = new ArrayList<Model>();

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getsNumber() {
        return sNumber;
    }

    public void setsNumber(String sNumber) {
        this.sNumber = sNumber;
    }

    public String getfNumber() {
        return fNumber;
    }

    public void setfNumber(String fNumber) {
        this.fNumber = fNumber;
    }

    public ArrayList<Model> getfList() {
        return fList;
    }

    /**
     * The list is stored as given, not copied, so later addFailNumber calls also change the
     * caller's list.
     */
    public void setfList(ArrayList<Model> fList) {
        this.fList = fList;
    }

    /**
     * Only the exact string "0000" counts as success; the default "" gives false, and a null set
     * through setResult makes equals throw.
     */
    public boolean isSuccess() {
        return result.equals("0000");
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (isSuccess()) {
            sb.append("备份完成\n");
        } else {
            sb.append("备份失败\n");
        }
        sb.append("备份成功：");
        sb.append(sNumber);
        sb.append("\n备份失败：");
        sb.append(fNumber);
        // Each stored entry must be non-null, because the loop reads its fields directly.
        int size = fList.size();
        Model m;
        for (int i = 0; i < size; i++) {
            m = fList.get(i);
            sb.append("\n  失败号码:");
            sb.append(m.fialdNumber);
            sb.append("    失败id:");
            sb.append(m.faildId);
            sb.append("    失败原因:");
            sb.append(m.faildExplian);
        }
        return sb.toString();
    }

    /**
     * 备份失败项目
     * 
     * @param num
     * @param id
     * @param explian
     */
    public void addFailNumber(String num, String id, String explian) {
        Model m = new Model();
        m.fialdNumber = num;
        m.faildId = id;
        m.faildExplian = explian;
        fList.add(m);
    }

    /**
     * 备份失败项目
     * 
     * @param m
     */
    public void addFailNumber(Model m) {
        // The entry is added as given, with no check for null or duplicates.
        fList.add(m);
    }

    /**
     * 失败的模型
     */
    public class Model {
        // 失败号码
        public String fialdNumber = "";
        // 失败id
        public String faildId = "";
        // 失败原因
        public String faildExplian = "";

        /**
         * Model is an inner class, so code outside BackupResult creates it through an instance, as
         * in result.new Model(), before passing it to addFailNumber(Model).
         */
        public Model() {
            fialdNumber = "";
            faildId = "";
            faildExplian = "";
        }
    }
}
