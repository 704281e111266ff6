/*
 * Plays two roles: a single measurement record held in its four string fields, and a container
 * whose mResultBeans list holds records or, one level up, other containers.
 */
package com.melsalio.weimi.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ResultBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String face_name ;
	public String face_type_name ;
	public String test_time ;
	public String test_result ;
	
	public ArrayList<ResultBean> mResultBeans = new ArrayList<ResultBean>();

	@Override
	public String toString() {
		return "ResultBean [face_name=" + face_name + ", face_type_name="
				+ face_type_name + ", test_time=" + test_time
				+ ", test_result=" + test_result + ", mResultBeans="
				+ mResultBeans + "]";
	}
}
