/*
 * Interface SinSurFileBaseAbstract relies on: paramConvert and then checkParam turn raw maps into
 * checked bases. removeMutex is called in a finally block after every invokeOp.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 参保附件的参数转换与校验
 */
public interface SinSurFileBaseParamService {
	/**
	 * 保存新增参保标准参保档案
	 */
	String SAVE_SIN_SUR_FILE_STD_BASES = "saveSinSurFileStdAndBases";

	String HIS_SIN_SUR_FILE_STD_BASES = "hisChangeSinSurFileStdAndBases";


	/**
	 * 参数转换
	 *
	 * @param params
	 * @return
	 */
	List<SinSurFileBase> paramConvert(List<Map<String, Object>> params);

	/**
	 * 参数校验
	 *
	 * @param sinSurFileBases
	 * @return
	 */
	SinSurFileBaseResult checkParam(List<SinSurFileBase> sinSurFileBases);

	String getSourceType();

	Map<String, Map<Boolean, List<DynamicObject>>> getSinSurFileStds();

	Map<String, Map<Boolean, List<DynamicObject>>> getSinSurFileBases();

	void removeMutex();

}
