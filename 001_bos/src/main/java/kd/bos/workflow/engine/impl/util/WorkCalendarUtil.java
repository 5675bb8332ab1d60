package kd.bos.workflow.engine.impl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 工作日历查询工具类
 */
public class WorkCalendarUtil {

	private static Log logger = LogFactory.getLog(WorkCalendarUtil.class);
	
	/**
	 * 默认工作时间段
	 */
	private static final String WORK_DATE_STR="08:30-12:00,13:30-18:00";
	
	/**
	 * 每天工作时间（分钟）
	 */
	private static final int WORK_TIME_PRE_DAY=480;
	
	private static Map<Date, Object> getBetweenDate(Date beginDate,Date endDate) {
		Map<Date,Object> resultMap=new HashMap<>();
		//获取所有工作日历
		long rootOrgId=OrgUnitServiceHelper.getRootOrgId();
		logger.info(String.format("getWorkCalendar request param:beginDate-[%s],endDate-[%s],rootOrgId-[%s]", beginDate,endDate,rootOrgId));
		BaseDataServiceHelper baseDataServiceHelper=new BaseDataServiceHelper();
		try {
			DynamicObject dynamicObject=baseDataServiceHelper.getWorkCalendar(rootOrgId, beginDate, endDate);
			if(null!=dynamicObject){
				//遍历dateentry分录取值，封装成map
				DynamicObjectCollection dynamicObjectCollection=(DynamicObjectCollection)dynamicObject.get("dateentry");
				if(dynamicObjectCollection!=null){
					for (DynamicObject dynamicDate : dynamicObjectCollection) {
						Long calendarforentryId = Long.valueOf(String.valueOf(dynamicDate.get(0)));
						Integer day = Integer.valueOf(String.valueOf(dynamicDate.get(1)));
						Integer datetype = Integer.valueOf(String.valueOf(dynamicDate.get(2)));
						Date workdate=(Date) dynamicDate.get(3);
						resultMap.put(workdate, datetype);
					}
				}
			}
		} catch (Exception e) {
			logger.info(String.format("getBetweenDate occurred exception-[%s] ", e.getMessage()));
		}
		logger.info(String.format("getWorkCalendar map-[%s] ", resultMap));
		return resultMap;
		
	}
	
	/**
	 * 判断是否使用企业工作日历
	 * @return
	 */
	public static boolean getIsHavingWorkCalendarForGroup() {
		Boolean isHaving=Boolean.FALSE;
		BaseDataServiceHelper baseDataServiceHelper=new BaseDataServiceHelper();
		long rootOrgId=OrgUnitServiceHelper.getRootOrgId();
		DynamicObject dynamicObject=baseDataServiceHelper.getWorkCalendar(rootOrgId);
		if(null==dynamicObject){
			 return isHaving;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * 判断指定日期是否为工作日
	 * @param day
	 * @return
	 */
	private static Boolean isWorkDay(Date day){
		Long rootOrgId=OrgUnitServiceHelper.getRootOrgId();
		return BaseDataServiceHelper.isWorkDay(rootOrgId,day);
	}
	
	/**
	 * 按工作时间计算从当前时间起经过指定时长后的到期时间
	 * 
	 * @param timeUnit
	 * @param timeValue
	 * @return
	 */
	public static Date getCalculationWorkCalendar(String timeUnit,String timeValue) throws ParseException{
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 执行这行代码时的日期时间
        String currentDate = simpleDateFormat.format(new Date());
        String resultDate=null;

        Map<String,Object> temp=WorkCalendarUtil.getCurrentWorkCalendarDate();
        String workingTimeStr=WORK_DATE_STR;
        int workTomePreDay=WORK_TIME_PRE_DAY;
        if(WfUtils.isNotEmptyForMap(temp)) {
        	workingTimeStr=(String)temp.get("workTimeStr");
        	workTomePreDay=Integer.parseInt((String.valueOf(temp.get("workTimePreDay"))));
        }
        
        //节假日：工作日历中的非工作日，按各单位的时长填入
        List<String> lawHolidayList = new ArrayList<>(1);
        
        int tempValue=WfUtils.isEmpty(timeValue)?0:Integer.parseInt(timeValue);
        if(timeUnit.equalsIgnoreCase("min")) {
        	 //按分钟设置
        	addLawHolidays(lawHolidayList, tempValue, workTomePreDay);
        	resultDate=WorkCalendarUtil.getWorkExpireTime(currentDate, tempValue, lawHolidayList,workingTimeStr,workTomePreDay);
        }else if(timeUnit.equalsIgnoreCase("hour")) {
        	//按小时设置
        	addLawHolidays(lawHolidayList, tempValue*60, workTomePreDay);
        	resultDate=WorkCalendarUtil.getWorkExpireTime(currentDate, tempValue*60, lawHolidayList,workingTimeStr,workTomePreDay);
        }else if(timeUnit.equalsIgnoreCase("day")) {
        	//按天设置
        	addLawHolidays(lawHolidayList, tempValue*24*60, workTomePreDay);
        	resultDate=WorkCalendarUtil.getWorkExpireTime(currentDate, tempValue*24*60, lawHolidayList,workingTimeStr,workTomePreDay);
        }else {
        	logger.info(String.format("the timeunit is error-[%s] ", timeUnit));
        	return null;
        }
        return simpleDateFormat.parse(resultDate);
		
	}
	
	/**
	 * 从今天起逐日查询工作日历，直到数够指定时长所跨的工作日（及其后顺延的一天），其间日历判为非工作日的日期（yyyy-MM-dd）加入节假日
	 */
	private static void addLawHolidays(List<String> lawHolidayList, int timeout, int workTimePreDay) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar day = Calendar.getInstance();
		for (int workDays = 0; workDays <= timeout / workTimePreDay + 1; day.add(Calendar.DATE, 1)) {
			if (Boolean.FALSE.equals(isWorkDay(day.getTime()))) {
				lawHolidayList.add(dateFormat.format(day.getTime()));
			} else {
				workDays++;
			}
		}
	}
	
	private static Map<String,Object>  getCurrentWorkCalendarDate() throws ParseException{
		Map<String,Object> result=new HashMap<>(2);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		//获取所有工作日历
		long rootOrgId=OrgUnitServiceHelper.getRootOrgId();
		QFilter personalFilter=new QFilter("createorg","=",rootOrgId);
		QFilter validFilter=new QFilter("isindividuation","=","0");
		QFilter[] filters={personalFilter,validFilter};
		DynamicObject workCalendar=BusinessDataServiceHelper.loadSingleFromCache("bd_workcalendar",filters);
		if(null!=workCalendar) {
			//上下午
			String hourofbegintimeam=workCalendar.getString("hourofbegintimeam");
			String minofbegintimeam=workCalendar.getString("minofbegintimeam");
			String hourofendtimeam=workCalendar.getString("hourofendtimeam");
			String minofendtimeam=workCalendar.getString("minofendtimeam");
			String hourofbegintimepm=workCalendar.getString("hourofbegintimepm");
			String minofbegintimepm=workCalendar.getString("minofbegintimepm");
			String hourofendtimepm=workCalendar.getString("hourofendtimepm");
			String minofendtimepm=workCalendar.getString("minofendtimepm");
			String beginAmStr=rebuildTimeStr(hourofbegintimeam, minofbegintimeam);
			String endAmStr=rebuildTimeStr(hourofendtimeam, minofendtimeam);
			
			String beginPmStr=rebuildTimeStr(hourofbegintimepm, minofbegintimepm);
			String endPmStr=rebuildTimeStr(hourofendtimepm, minofendtimepm);
			Date currentDate=new Date();
			String beginAm=rebuildDateStr(currentDate,hourofbegintimeam, minofbegintimeam);
			String endAm=rebuildDateStr(currentDate,hourofendtimeam, minofendtimeam);
			String beginPm=rebuildDateStr(currentDate,hourofbegintimepm, minofbegintimepm);
			String endPm=rebuildDateStr(currentDate,hourofendtimepm, minofendtimepm);
			
			result.put("workTimeStr", beginAmStr+"-"+endAmStr+","+beginPmStr+"-"+endPmStr);
			Long amMin=(simpleDateFormat.parse(endAm).getTime()-simpleDateFormat.parse(beginAm).getTime()) / (60 * 1000);
			Long pmMin=(simpleDateFormat.parse(endPm).getTime()-simpleDateFormat.parse(beginPm).getTime()) / (60 * 1000);
			result.put("workTimePreDay", amMin+pmMin);
		}
		return result;
	}
	
	private static String rebuildDateStr(Date currentDate,String hour,String min) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr=simpleDateFormat.format(currentDate);
		if(Integer.parseInt(hour)<10) {
			hour="0"+hour;
		}
		if(Integer.parseInt(min)<10) {
			min="0"+min;
		}
		return dateStr+" "+hour+":"+min+":00";
	}
	
	private static String rebuildTimeStr(String hour,String min) {
		if(Integer.parseInt(hour)<10) {
			hour="0"+hour;
		}
		if(Integer.parseInt(min)<10) {
			min="0"+min;
		}
		return hour+":"+min;
	}
	
	public static String getWorkExpireTime(String startTime, int timeout,
			List<String> lawHolidayList, String workingTimeStr, int workTimePreDay)   {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat format=new SimpleDateFormat("HH:mm"); 
			String startTimeH=format.format(sdf.parse(startTime));
			String[] workingTimes = workingTimeStr.split(",");
			String morning = workingTimes[0];
			String afternoon = workingTimes[1];
			String mornings[] = morning.split("-");
			String afternoons[] = afternoon.split("-");
			startTime = resetTimeInWorkTime(startTime, startTimeH, mornings,
					afternoons);

			DateTimeFormatter dateTimeFormatter = DateTimeFormatter
					.ofPattern("yyyy-MM-dd HH:mm:ss");
			// 开始时间
			LocalDateTime startTimeLocal =LocalDateTime.parse(startTime, dateTimeFormatter);
			for (; lawHolidayList.contains(startTimeLocal.format(dateTimeFormatter)
					.substring(0, 10)); startTimeLocal = LocalDateTime
					.parse(startTime, dateTimeFormatter)) {
				// 需要添加一天且添加一天不在节假日中，那么就是工作日
				startTimeLocal = startTimeLocal.plusDays(1);
				startTime = startTimeLocal.format(dateTimeFormatter)
						.substring(0, 11).concat(mornings[0]).concat(":00");
				startTimeH = format.format(sdf.parse(startTime));
			}
			

			int days = timeout / workTimePreDay;

			// 处理完天数到时间点的转换
			int minus = timeout % workTimePreDay;

			if (days > 0) {
				startTimeLocal = getLocalDateTimeAddDays(lawHolidayList,
						dateTimeFormatter, startTimeLocal, days);
				startTime = startTimeLocal.format(dateTimeFormatter);
			}

			startTimeLocal = startTimeLocal.plusMinutes(minus);
			startTime = startTimeLocal.format(dateTimeFormatter);
			long startMinute = sdf.parse(
					startTime.substring(0, 11).concat(mornings[1])
							.concat(":00")).getTime();
			long endTMinute = sdf.parse(
					startTime.substring(0, 11).concat(afternoons[0])
							.concat(":00")).getTime();
			if (startTime.substring(11, 16).compareTo(mornings[1]) > 0
					&& startTime.substring(11, 16).compareTo(afternoons[0]) < 0) {
				startTimeLocal = startTimeLocal
						.plusMinutes((endTMinute - startMinute) / (60 * 1000));
				startTime = startTimeLocal.format(dateTimeFormatter);
			} else if (startTime.substring(11, 16).compareTo(afternoons[0]) > 0
					&& startTime.substring(11, 16).compareTo(afternoons[1]) < 0
					&& startTimeH.compareTo(afternoons[0]) <= 0) {
				startTimeLocal = startTimeLocal
						.plusMinutes((endTMinute - startMinute) / (60 * 1000));
				startTime = startTimeLocal.format(dateTimeFormatter);
			} else if (startTime.substring(11, 16).compareTo(afternoons[1]) > 0
					|| startTime.substring(11, 16).compareTo(mornings[0]) < 0) {
				startTime = startTimeLocal.format(dateTimeFormatter);
				long startMin = sdf.parse(
						startTime.substring(0, 11).concat(afternoons[1])
								.concat(":00")).getTime();
				LocalDateTime newStartTimeLocal = startTimeLocal.plusDays(1);
				long endTMin = sdf.parse(
						newStartTimeLocal.format(dateTimeFormatter)
								.substring(0, 11).concat(mornings[0])
								.concat(":00")).getTime();
				long minTime = (endTMin - startMin) / (60 * 1000);
				startTimeLocal = startTimeLocal.plusMinutes(minTime);
				startTime = startTimeLocal.format(dateTimeFormatter);
				if (startTime.substring(11, 16).compareTo(mornings[1]) > 0
						&& startTime.substring(11, 16).compareTo(afternoons[1]) < 0) {
					startTimeLocal = startTimeLocal
							.plusMinutes((endTMinute - startMinute)
									/ (60 * 1000));
					startTime = startTimeLocal.format(dateTimeFormatter);
					startTime = startTimeLocal.format(dateTimeFormatter)
							.substring(0, 10);
					startTime = startTimeLocal.format(dateTimeFormatter);
				}
				// 顺延到下一工作日时遇到节假日则继续顺延
				while (lawHolidayList.contains(startTime.substring(0, 10))) {
					startTimeLocal = startTimeLocal.plusDays(1);
					startTime = startTimeLocal.format(dateTimeFormatter);
				}
			}
		} catch (ParseException e) {
			logger.info(String.format("ParseException-[%s] ", e.getMessage()));
		}

		return startTime;
	}
	
	private static String resetTimeInWorkTime(String startTime,
			String startTimeH, String[] mornings, String[] afternoons) {
		if (startTimeH.compareTo("00:00") >= 0
				&& startTimeH.compareTo(mornings[0]) < 0) {
			startTime = startTime.substring(0, 11).concat(mornings[0])
					.concat(":00");
		} else if (startTimeH.compareTo(mornings[1]) > 0
				&& startTimeH.compareTo(afternoons[0]) <= 0) {
			startTime = startTime.substring(0, 11).concat(mornings[1])
					.concat(":00");

		} else if (startTimeH.compareTo(afternoons[1]) > 0) {
			startTime = startTime.substring(0, 11).concat(afternoons[1])
					.concat(":00");
		}
		return startTime;
	}
	
	private static LocalDateTime getLocalDateTimeAddDays(
			List<String> lawHolidayList, DateTimeFormatter dateTimeFormatter,
			LocalDateTime startTimeLocal, int days) {
		for (int i = 0; i < days; i++) {
			// 遇到节假日则继续顺延
			for (startTimeLocal = startTimeLocal.plusDays(1); lawHolidayList.contains(startTimeLocal
					.format(dateTimeFormatter).substring(0, 10));) {
				// 需要添加一天且添加一天不在节假日中，那么就是工作日
				startTimeLocal = startTimeLocal.plusDays(1);
			}
		}
		return startTimeLocal;
	}
	
}
