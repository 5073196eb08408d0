package kd.sit.hcsi.business.file.attach;

/**
 * 参保附件的参数转换与校验：接口来源
 */
public interface SinSurFileBaseInterfaceService extends SinSurFileBaseParamService {
}
