/*
 * Holds one car's profile and its flow figures as plain strings, with one getter and one setter
 * per field and no logic between them. Every value is a String, counts, totals and dates included,
 * so callers parse any number or date themselves. A field stays null until its setter is called.
 */
package com.dranero.security.bean;

public class CarMessage {
	
	/**
	 * Car profile fields. Each setter stores its argument as given, null included, with no check,
	 * trimming or conversion.
	 */
	private String car_avator;
	private String car_color;
	private String car_name;
	private String car_number;
	private String car_tach_id;
	private String car_tach_pwd;
	private String car_type_num;
	private String car_volume;
	private String car_year;
	private String car_wifi_count;		//wifi名
	private String car_wifi_pwd;
	private String car_engine_num;
	private String car_cert;
	
	/**
	 * Flow fields. car_flow_total, car_flow_use and flow_rest are stored separately, and nothing
	 * here derives one from another. A caller that changes one must keep the others consistent
	 * itself, for example by recomputing flow_rest after it sets car_flow_use.
	 */
	private String flow_flag;
	private String flow_day;
	private String car_flow_total; //总流量
	private String car_flow_use; //已使用流量
	private String flow_rest;
	/**
	 * flow_modify_date and flow_day are strings, so any ordering or date arithmetic on them needs
	 * parsing by the caller.
	 */
	private String flow_modify_date;
	
	/**
	 * Every accessor below follows the same pattern: the getter returns the field unchanged and
	 * the setter replaces it. The pairs are not in field order, so look for them by name.
	 */
	public String getCar_avator() {
		return car_avator;
	}
	public void setCar_avator(String car_avator) {
		this.car_avator = car_avator;
	}
	public String getCar_cert() {
		return car_cert;
	}
	public void setCar_cert(String car_cert) {
		this.car_cert = car_cert;
	}
	public String getCar_color() {
		return car_color;
	}
	public void setCar_color(String car_color) {
		this.car_color = car_color;
	}
	public String getCar_engine_num() {
		return car_engine_num;
	}
	public void setCar_engine_num(String car_engine_num) {
		this.car_engine_num = car_engine_num;
	}
	public String getFlow_day() {
		return flow_day;
	}
	public void setFlow_day(String flow_day) {
		this.flow_day = flow_day;
	}
	public String getFlow_flag() {
		return flow_flag;
	}
	public void setFlow_flag(String flow_flag) {
		this.flow_flag = flow_flag;
	}
	public String getFlow_modify_date() {
		return flow_modify_date;
	}
	public void setFlow_modify_date(String flow_modify_date) {
		this.flow_modify_date = flow_modify_date;
	}
	public String getFlow_rest() {
		return flow_rest;
	}
	public void setFlow_rest(String flow_rest) {
		this.flow_rest = flow_rest;
	}
	public String getCar_flow_total() {
		return car_flow_total;
	}
	public void setCar_flow_total(String car_flow_total) {
		this.car_flow_total = car_flow_total;
	}
	public String getCar_flow_use() {
		return car_flow_use;
	}
	public void setCar_flow_use(String car_flow_use) {
		this.car_flow_use = car_flow_use;
	}
	public String getCar_name() {
		return car_name;
	}
	public void setCar_name(String car_name) {
		this.car_name = car_name;
	}
	public String getCar_number() {
		return car_number;
	}
	public void setCar_number(String car_number) {
		this.car_number = car_number;
	}
	public String getCar_tach_id() {
		return car_tach_id;
	}
	public void setCar_tach_id(String car_tach_id) {
		this.car_tach_id = car_tach_id;
	}
	public String getCar_tach_pwd() {
		return car_tach_pwd;
	}
	public void setCar_tach_pwd(String car_tach_pwd) {
		this.car_tach_pwd = car_tach_pwd;
	}
	public String getCar_type_num() {
		return car_type_num;
	}
	public void setCar_type_num(String car_type_num) {
		this.car_type_num = car_type_num;
	}
	public String getCar_volume() {
		return car_volume;
	}
	public void setCar_volume(String car_volume) {
		this.car_volume = car_volume;
	}
	public String getCar_wifi_count() {
		return car_wifi_count;
	}
	public void setCar_wifi_count(String car_wifi_count) {
		this.car_wifi_count = car_wifi_count;
	}
	public String getCar_wifi_pwd() {
		return car_wifi_pwd;
	}
	public void setCar_wifi_pwd(String car_wifi_pwd) {
		this.car_wifi_pwd = car_wifi_pwd;
	}
	public String getCar_year() {
		return car_year;
	}
	public void setCar_year(String car_year) {
		this.car_year = car_year;
	}
	
}
