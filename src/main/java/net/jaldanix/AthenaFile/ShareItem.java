/*
 * Holds one share entry's role id, oid, nickname and shared flag; the constructor sets all four
 * and each has a getter and a setter.
 */
package net.jaldanix.AthenaFile;

public class ShareItem{
	private String roleId;
	private String Oid;
	private String NickName;
	/**
	 * A boxed Boolean, so it can hold null as well as true and false.
	 */
	private Boolean isShared;
	public ShareItem(String RID,String ID,String NN,Boolean isSHARE){
		this.roleId=RID;
		this.Oid=ID;
		this.NickName=NN;
		this.isShared=isSHARE;
	}
	public String getRoleId(){
		return this.roleId;
	}	
	public String getOid(){
		return this.Oid;
	}	
	public String getNickname(){
		return this.NickName;
	}	
	public Boolean getIsShared(){
		return this.isShared;
	}
	public void setReolId(String roleID){
		this.roleId=roleID;
	}	
	public void setOid(String ID){
		this.Oid=ID;
	}	
	public void setNickname(String N){
		this.NickName=N;
	}	
	public void setIsShared(Boolean isS){
		this.isShared=isS;
	}
}
