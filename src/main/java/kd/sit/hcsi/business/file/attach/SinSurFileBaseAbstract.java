/*
 * Runs batches of social-insurance file requests through a fixed pipeline. invokeOp converts raw
 * maps with the injected param service and checks them. Only the bases that pass go on to
 * parseDynamicObject, the beforedoInvokeOp hook, doInvokeOp and dealResult, which subclasses
 * supply. Helpers build file-standard and ledger DynamicObjects, copy extension parameters onto
 * matching entity properties, and save through local "save" or "saveafteraudit" operations. Every
 * failure, whether from checking or from building, lands in the shared sinSurFileBaseResult. The
 * param service's mutex is released after every run.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.BaseResult;

public abstract class SinSurFileBaseAbstract implements SITBaseConstants {
	private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseAbstract.class);

	/**
	 * Must be assigned before invokeOp runs, because both the conversion step and the finally
	 * block dereference it.
	 */
	protected SinSurFileBaseParamService sinSurFileBaseParamService;

	public static final String UNIQUE_CODE = "uniqueCode";
	public static final String ERROR_CODE = "errorCode";
	public static final String MESSAGE = "message";
	public static final String FILE_NUMBER = "fileNumber";
	public static final String DATA_INDEX = "dataIndex";

	protected List<SinSurFileBase> successSinSurFileBases;

	/**
	 * Failure collector shared by invokeOp and every setErrorSinSurFileBaseResult call, so
	 * failures found while building objects sit alongside those from parameter checking.
	 */
	protected SinSurFileBaseResult sinSurFileBaseResult = new SinSurFileBaseResult();

	/**
	 * Keyed by welfare type id, then by insurance property id, to a flag. For insured ledgers,
	 * generateSinSurBaseDynamicObjects writes numvalue only when the flag is true. Every welfare
	 * type and property used by an insured ledger must be present: a missing inner map, or a
	 * missing flag that is then unboxed, throws NullPointerException.
	 */
	protected Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = Maps.newHashMapWithExpectedSize(16);

	protected List<DynamicObject> sinSurFiles = Lists.newArrayListWithCapacity(10);

	protected Set<DynamicObject> sinSurStds = Sets.newHashSetWithExpectedSize(16);

	protected Set<DynamicObject> welfareTypes = Sets.newHashSetWithExpectedSize(16);

	protected Map<Long, Map<Long, DynamicObject>> insuranceItemMap = Maps.newHashMapWithExpectedSize(16);

	/**
	 * Receives only the bases that passed checkParam, and runs before beforedoInvokeOp and
	 * doInvokeOp.
	 */
	protected abstract void parseDynamicObject(List<SinSurFileBase> sinSurFileBases);

	/**
	 * 该方法不强制重写，防止别的业务无需该方法
	 */
	protected void beforedoInvokeOp() {

	}

	protected abstract void doInvokeOp();

	/**
	 * paramSize is the count of raw input maps, including those that failed checking, so
	 * implementations can report on the whole request.
	 */
	protected abstract Map<String, Object> dealResult(int paramSize);
	/**
	 * 调用操作的抽象逻辑
	 *
	 * @param params 参数
	 * @return 参数检查且执行结果
	 */
	protected Map<String, Object> invokeOp(List<Map<String, Object>> params) {
		// Any exception from conversion, checking or a subclass step is turned into a failure
		// package with the EXCEPTION code and an empty list. Whatever has built up in the result
		// collector is not returned on that path.
		try {
			long startTime = System.currentTimeMillis();
			// 参数转换
			List<SinSurFileBase> sinSurFileBases = sinSurFileBaseParamService.paramConvert(params);
			// 参数校验
			SinSurFileBaseResult sinSurFileBaseResult = sinSurFileBaseParamService.checkParam(sinSurFileBases);

			long paramEndTime = System.currentTimeMillis();
			LOGGER.info("param parse cost time :{}", paramEndTime - startTime);

			// 将错误结果添加入缺省的结果集中
			this.sinSurFileBaseResult.addFailSinSurFileBases(sinSurFileBaseResult.getFailSinSurFileBases());
			// 不存在成功业务数据，直接返回结果
			List<SinSurFileBase> successSinSurFileBases = sinSurFileBaseResult.getSuccessSinSurFileBases();
			// Checker failures were already merged into the field above. Only a null success list
			// returns early; an empty list still goes through parseDynamicObject and doInvokeOp.
			if (successSinSurFileBases == null) {
				// 参数校验不通过直接针对传入的报盘数量处理结果
				return dealResult(params.size());
			}
			// 解析成动态实体
			this.parseDynamicObject(successSinSurFileBases);

			long parseDynamicObjectEndTime = System.currentTimeMillis();
			LOGGER.info("parseDynamicObject cost time :{}", parseDynamicObjectEndTime - paramEndTime);

			// No-op by default; it runs after entities are parsed and before the operation runs.
			beforedoInvokeOp();

			// 操作执行
			this.doInvokeOp();

			long invokeOpEndTime = System.currentTimeMillis();
			LOGGER.info("doInvokeOp cost time :{}", invokeOpEndTime - parseDynamicObjectEndTime);

			// 处理结果
			Map<String, Object> result = dealResult(params.size());
			long endTime = System.currentTimeMillis();
			LOGGER.info("SinSurFileBaseAbstract#invokeOp cost time :{}", endTime - startTime);
			return result;
		} catch (Exception exception) {
			LOGGER.error(exception);
			return BaseResult.packageResult(false, SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode(),
					exception.getMessage(), Collections.emptyList());
		} finally {
			// Runs on the early return, the normal return and the exception path alike, so the
			// mutex is always released.
			sinSurFileBaseParamService.removeMutex();
		}
	}
	/**
	 * 保存档案数据
	 *
	 * @param newDynamicObject
	 * @return
	 */
	protected OperationResult saveDynamicObject(Collection<DynamicObject> newDynamicObject, String status) {
		// An empty collection gives null rather than an OperationResult, so callers must check for
		// null.
		if (newDynamicObject.size() <= 0) {
			return null;
		}
		// 保存档案
		DynamicObject[] arraySinSurBase = new DynamicObject[newDynamicObject.size()];
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = OperateOption.create();
		// The status variable is set on the operation only when a non-empty status is given.
		if(HRStringUtils.isNotEmpty(status)){
			operateOption.setVariableValue("status", status);
		}
		SinsurFileServiceHelper.ignoreSpecialOpCheck(operateOption,false);
		// The array is sized exactly, so toArray fills it instead of allocating a new one.
		return opImpl.localInvokeOperation("save", newDynamicObject.toArray(arraySinSurBase), operateOption);
	}

	/**
	 * 保存已审核数据的变更
	 *
	 * @param hisChangeDynamicObject
	 * @return
	 */
	protected OperationResult hisChangeSinSurBase(List<DynamicObject> hisChangeDynamicObject) {
		// Same null-on-empty rule as saveDynamicObject.
		if (hisChangeDynamicObject.size() <= 0) {
			return null;
		}
		DynamicObject[] arraySinSurBase = new DynamicObject[hisChangeDynamicObject.size()];
		return hisChangeSinSurBase(hisChangeDynamicObject.toArray(arraySinSurBase));
	}

	/**
	 * This overload does not guard against an empty array; it runs "saveafteraudit" directly.
	 */
	protected OperationResult hisChangeSinSurBase(DynamicObject[] dynamicObjects){
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = OperateOption.create();
		SinsurFileServiceHelper.ignoreSpecialOpCheck(operateOption,false);
		return opImpl.localInvokeOperation("saveafteraudit", dynamicObjects, operateOption);
	}
	/**
	 * 构造社保标准
	 *
	 * @param sinSurFileBase
	 * @return
	 */
	protected DynamicObject generateSinSurFileStdDynamicObject(SinSurFileBase sinSurFileBase) {
		DynamicObject dbSinSurFileStdVersion = sinSurFileBase.getSinSurFileStd();
		HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
		DynamicObject sinSurFileStd;
		// With no existing version a blank standard gets creator fields. Otherwise a changed copy
		// of the existing version gets only modifier fields.
		if (dbSinSurFileStdVersion == null) {
			// 若不存在，生成空的参保附件
			sinSurFileStd = sinSurFileStdServiceHelper.generateEmptyDynamicObject();
			setCreateBaseFiled(sinSurFileStd);
		} else {
			sinSurFileStd = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurFileStdServiceHelper,
					dbSinSurFileStdVersion);
			setUpdateBaseFiled(sinSurFileStd);
		}
		// A fresh id is always generated, even when an existing version is copied. It is written
		// back onto the input base as well as onto the new object.
		long sinSurFileStdId = DB.genLongId("t_hcsi_sinsurfilestd");
		sinSurFileBase.setPkValue(sinSurFileStdId);
		sinSurFileStd.set("id", sinSurFileStdId);
		// 其余字段赋值
		if (generateSinSurFileStdDynamicObject(sinSurFileBase, sinSurFileStd)) {
			return null;
		}
		return sinSurFileStd;
	}

	/**
	 * 构造社保标准动态对象
	 *
	 * @param sinSurFileBase
	 * @param sinSurFileStd
	 * @return 是否抛异常
	 */
	protected boolean generateSinSurFileStdDynamicObject(SinSurFileBase sinSurFileBase, DynamicObject sinSurFileStd) {
		sinSurFileStd.set("bsed", sinSurFileBase.getBsed());
		sinSurFileStd.set("bsled", sinSurFileBase.getBsled());
		sinSurFileStd.set("sinsurfile", sinSurFileBase.getSinSurFile());
		sinSurFileStd.set("sinsurstd", sinSurFileBase.getSinSurStd());
		// Only the extension-parameter step is guarded. An exception from the four set calls above
		// goes up to the caller.
		try {
			// 扩展属性，仅为实体中存在的字段赋值
			setExtparams(sinSurFileStd, sinSurFileBase.getSinSurFileStdExtParams());
			return false;
		} catch (Exception exception) {
			LOGGER.error("setExtparams exception：", exception);
			this.setErrorSinSurFileBaseResult(sinSurFileBase, exception.getMessage(),
					SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
			// true signals failure, which is the reverse of a usual success flag.
			return true;
		}
	}
	/**
	 * 根据参保标准 福利类别 参保档案 生成参保台账的动态实体
	 *
	 * @return
	 */
	protected DynamicObject generateSinSurBaseDynamicObjects(SinSurBase sinSurBase) {
		HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
		// 查询比较生成参保台账的动态实体
		DynamicObject sinSurFile = sinSurBase.getSinSurFile();
		DynamicObject sinSurStd = sinSurBase.getSinSurStd();
		DynamicObject sinSurFileStd = sinSurBase.getSinSurFileStd();
		DynamicObject welfareType = sinSurBase.getWelfareType();
		// The welfare type must be non-null; its id selects the attribute flags used for entries
		// below.
		Long welfareTypeId = welfareType.getLong("id");

		DynamicObject sinSurBaseDynamicObject = sinSurBaseServiceHelper.generateEmptyDynamicObject();
		setCreateBaseFiled(sinSurBaseDynamicObject);
		sinSurBaseDynamicObject.set("sinsurstd", sinSurStd);
		sinSurBaseDynamicObject.set("sinsurfile", sinSurFile);
		sinSurBaseDynamicObject.set("sinsurfilestd", sinSurFileStd);
		sinSurBaseDynamicObject.set("bsed", sinSurBase.getBsed());
		// A missing end date is replaced by the helper's generated default, so the ledger never
		// stores a null bsled.
		sinSurBaseDynamicObject.set("bsled",
				sinSurBase.getBsled() == null ? SinSurFileStdServiceHelper.generateBsledDate() : sinSurBase.getBsled());
		sinSurBaseDynamicObject.set("welfaretype", welfareType);
		sinSurBaseDynamicObject.set("insured", sinSurBase.isInsured());
		sinSurBaseDynamicObject.set("description", sinSurBase.getDescription());

		// boid and id are copied only when non-null and non-zero. A value of 0 leaves the blank
		// object's own value in place.
		if (!this.longIsEmpty(sinSurBase.getBoId())) {
			sinSurBaseDynamicObject.set("boid", sinSurBase.getBoId());
		}

		if (!this.longIsEmpty(sinSurBase.getPkValue())) {
			sinSurBaseDynamicObject.set("id", sinSurBase.getPkValue());
		}

		// 台账扩展属性
		setExtparams(sinSurBaseDynamicObject, sinSurBase.getSinSurFileBaseExtParams());

		DynamicObjectCollection sinSurBaseEntries = sinSurBaseDynamicObject.getDynamicObjectCollection("entryentity");
		// 台账明细行数据
		List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
		// 根据台账明细行数据生成动态实体
		for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
			Long insuranceTypeId = insuranceItemEntry.getInsurancePropId();
			DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
			DynamicObject insuranceItem = insuranceItemEntry.getInsuranceItem();
			sinSurBaseEntry.set("insuranceitem", insuranceItem);
			Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
			// Example: for an insured ledger whose flag for this property is true and whose value
			// is "1500", numvalue is filled. If the ledger is uninsured or the flag is false, only
			// the item and property are set.
			if (sinSurBase.isInsured() && insuranceTypeAttr.get(insuranceTypeId)) {
				String insurancePropValue = insuranceItemEntry.getInsurancePropValue();
				if (HRStringUtils.isNotEmpty(insurancePropValue)) {
					String truncationCode = insuranceItemEntry.getTruncationCode();
					if (HRStringUtils.isNotEmpty(truncationCode)) {
						// A non-numeric value throws NumberFormatException here. The list overload
						// of this method catches it and records it as a failure.
						BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(new BigDecimal(insurancePropValue), truncationCode);
						sinSurBaseEntry.set("numvalue", bigDecimalValue);
					} else {
						// Without a truncation code the raw string is handed to the entity
						// unchanged.
						sinSurBaseEntry.set("numvalue", insurancePropValue);
					}
				}
			}
			sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
			if (!this.longIsEmpty(insuranceItemEntry.getEntryBoId())) {
				sinSurBaseEntry.set("entryboid", insuranceItemEntry.getEntryBoId());
			}
			sinSurBaseEntries.add(sinSurBaseEntry);
		}
		// Sets back the same collection the entries were added to.
		sinSurBaseDynamicObject.set("entryentity", sinSurBaseEntries);
		return sinSurBaseDynamicObject;
	}
	/**
	 * 根据参保标准 福利类别 参保档案 生成参保台账的动态实体
	 *
	 * @return 任一台账生成失败时返回null
	 */
	protected List<DynamicObject> generateSinSurBaseDynamicObjects(SinSurFileBase sinSurFileBase, List<SinSurBase> sinSurBases) {
		List<DynamicObject> saveSinSurBases = new ArrayList<>(sinSurBases.size());
		// All-or-nothing: the first ledger that throws records one failure for the whole file and
		// returns null. Ledgers already built are discarded.
		for (SinSurBase sinSurBase : sinSurBases) {
			try {
				DynamicObject sinSurBaseDynamicObject = this.generateSinSurBaseDynamicObjects(sinSurBase);
				saveSinSurBases.add(sinSurBaseDynamicObject);
			} catch (Exception exception) {
				this.setErrorSinSurFileBaseResult(sinSurFileBase, exception.getMessage(),
						SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
				return null;
			}
		}
		return saveSinSurBases;
	}
	/**
	 * 设置创建人、创建时间、修改人、修改时间
	 *
	 * @param dynamicObject
	 */
	protected void setCreateBaseFiled(DynamicObject dynamicObject) {
		// createtime and modifytime each take their own new Date(), so they can differ by a few
		// milliseconds.
		long currUserId = RequestContext.get().getCurrUserId();
		dynamicObject.set("creator", currUserId);
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifier", currUserId);
		dynamicObject.set("modifytime", new Date());
	}
	/**
	 * 设置修改人、修改时间
	 *
	 * @param dynamicObject
	 */
	protected void setUpdateBaseFiled(DynamicObject dynamicObject) {
		dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("modifytime", new Date());
	}
	/**
	 * 设置扩展参数
	 *
	 * @param dynamicObject
	 * @param extParams
	 */
	protected void setExtparams(DynamicObject dynamicObject, Map<String, Object> extParams) {
		// A null map does nothing. Keys that match no entity property are silently ignored.
		if (extParams != null) {
			DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
			for (Map.Entry<String, Object> extParamEntry : extParams.entrySet()) {
				// Each key is matched by exact property name with a linear scan over all
				// properties.
				for (IDataEntityProperty property : properties) {
					if (property.getName().equals(extParamEntry.getKey())) {
						// Basedata properties get a blank object of the referenced entity with
						// only id set. For example, a value of 100 becomes a reference whose id is
						// 100.
						if (property instanceof BasedataProp) {
							String baseEntityId = ((BasedataProp) property).getBaseEntityId();
							HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(baseEntityId);
							DynamicObject extDynamicObject = baseServiceHelper.generateEmptyDynamicObject();
							extDynamicObject.set("id", extParamEntry.getValue());
							dynamicObject.set(extParamEntry.getKey(), extDynamicObject);
						} else {
							dynamicObject.set(extParamEntry.getKey(), extParamEntry.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * 校验参保的福利类别是否已存在冲突的参保台账，返回冲突台账的编码
	 *
	 * @param sinSurFileBase
	 * @param personIndexSinSurBases
	 * @return
	 */
	protected String validateWelfareTypeInsuredFile(SinSurFileBase sinSurFileBase, Date bsledDate,
			Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases,
			Set<Long> insurTypeIdsAllowedPayInMultipleArea) {
		Date bsed = sinSurFileBase.getBsed();
		DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
		String sinSurFileNumber = sinSurFile.getString("number");
		List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
		// Stops at the first conflict: one failure is recorded and that ledger's number is
		// returned. null means no conflict was found.
		for (SinSurBase sinSurBase : sinSurBases) {
			// 仅校验参保且不允许多地缴纳的福利类别
			if (sinSurBase.isInsured()
					&& !insurTypeIdsAllowedPayInMultipleArea.contains(sinSurBase.getWelfareTypeId())) {
				// Ledgers that are not insured, and welfare types allowed to pay in several areas,
				// are skipped, so they never produce a conflict.
				DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed,
						sinSurFile, personIndexSinSurBases, sinSurBase.getWelfareTypeId(), bsledDate);
				if (insuredSinSurBase != null) {
					this.setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.REPEAT_INSURED,
							sinSurFileNumber, sinSurBase.getWelfareType().getString("name"),
							insuredSinSurBase.getString("number"));
					return insuredSinSurBase.getString("number");
				}
			}
		}
		return null;
	}
	/**
	 * 查询参保标准下福利类别对应的参保档案的参保台账
	 *
	 * @param sinSurStdSinSurFileMap
	 * @param sinSurStdMap
	 * @return
	 */
	protected Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(
			Map<Long, List<SinSurFileBase>> sinSurStdSinSurFileMap, Map<Object, DynamicObject> sinSurStdMap) {
		// For each standard, collects its welfare type ids and the files of its bases, then
		// queries their ledgers.
		Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(sinSurStdSinSurFileMap.size());
		for (Map.Entry<Long, List<SinSurFileBase>> entry : sinSurStdSinSurFileMap.entrySet()) {
			Long sinSurStdId = entry.getKey();
			// sinSurStdMap must contain every standard id in the grouping map, or the next line
			// throws NullPointerException.
			DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
			List<Long> welfareTypeIds = new ArrayList<>(10);
			DynamicObjectCollection stdEntryEntity = sinSurStd.getDynamicObjectCollection("stdentryentity");
			for (DynamicObject dynamicObject : stdEntryEntity) {
				welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
			}
			List<DynamicObject> sinSurFiles = new ArrayList<>(entry.getValue().size());
			for (SinSurFileBase sinSurFileBase : entry.getValue()) {
				sinSurFiles.add(sinSurFileBase.getSinSurFile());
			}
			// putAll merges the results, so a key returned for two standards keeps only the later
			// standard's value.
			result.putAll(SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(sinSurFiles, welfareTypeIds));
		}

		return result;

	}

	/**
	 * Union of welfare type ids over all given standards; duplicates collapse in the set.
	 */
	protected Set<Long> getSinSurStdWelfareTypeId(Set<DynamicObject> sinSurStds) {
		Set<Long> allWelfareTypeIds = new HashSet<>(16);
		for (DynamicObject sinSurStd : sinSurStds) {
			DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
			for (DynamicObject dynamicObject : stdentryentity) {
				allWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
			}
		}
		return allWelfareTypeIds;
	}

	protected Set<DynamicObject> queryWelfareTypesByIds(Set<Long> welfareTypeIds) {
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");

		// Only welfare types whose status equals "C" and whose enable equals "1" are returned.
		// Requested ids failing either filter are simply absent from the result.
		QFilter welfareTypeIdFilter = new QFilter("id", "in", welfareTypeIds);
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObject[] welfareTypes = hrBaseServiceHelper.query(new QFilter[]{welfareTypeIdFilter,
				statusFilter, enableFilter});
		return new HashSet<>(Arrays.asList(welfareTypes));
	}

	/**
	 * @param sinSurFileBase 整个文件
	 * @param errorMsg 错误信息
	 * @param errorCode 错误码
	 **/
	protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase, String errorMsg, int errorCode) {
		// Wraps the whole base with its message and code and appends it to the shared result.
		FailSinSurFileBase failSinSurFileBase = new FailSinSurFileBase(sinSurFileBase, errorMsg, errorCode);
		this.sinSurFileBaseResult.addFailSinSurFileBase(failSinSurFileBase);
	}
	/**
	 * @param sinSurFileBase      整个文件
	 * @param sinSurBaseErrorResultEnum 错误枚举
	 * @param values              错误枚举信息
	 **/
	protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase,
			SinSurBaseErrorResultEnum sinSurBaseErrorResultEnum, Object... values) {
		// The localized template is filled in by MessageFormat, with values substituted by
		// position in order.
		this.setErrorSinSurFileBaseResult(sinSurFileBase,
				MessageFormat.format(sinSurBaseErrorResultEnum.getErrorMessage().loadKDString(), values),
				sinSurBaseErrorResultEnum.getErrorCode());
	}
	/**
	 * @param param 参数
	 * @return 判断Long类型是否为空
	 */
	protected boolean longIsEmpty(Long param) {
		// Zero is treated the same as null.
		return param == null || param == 0L;
	}

}
