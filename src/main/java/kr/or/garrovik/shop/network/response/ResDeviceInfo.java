package kr.or.garrovik.shop.network.response;

/**
 * 디바이스 등록 응답: 최신 앱 버전과 강제 업데이트 여부
 */
public class ResDeviceInfo {

    private String lastAppVer;
    private String forcUploadYn;

    public String getLastAppVer() {
        return lastAppVer;
    }

    public String getForcUploadYn() {
        return forcUploadYn;
    }
}
