package kd.sit.hcsi.business.file.attach;

/**
 * 参保附件的参数转换与校验：Excel导入来源
 */
public interface SinSurFileBaseExcelService extends SinSurFileBaseParamService {
}
